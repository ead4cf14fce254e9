/*
 * Base type that stores the XPath used by each model element; the Parcel constructor stores
 * nothing, so xPath stays null.
 */
package com.belbelix.vastparser.model;

import android.os.Parcel;

import javax.xml.xpath.XPath;

public class VastElement {

    protected XPath xPath;

    /**
     * Default constructor
     */
    VastElement(XPath xPath) {
        this.xPath = xPath;
    }

    /**
     * Constructor to support Parcelable
     */
    VastElement(Parcel in) {

    }
}
