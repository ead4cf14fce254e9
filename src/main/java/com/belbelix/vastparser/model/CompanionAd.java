/*
 * Models one companion creative read from a DOM node by XPath, and lets it move between Android
 * components as a Parcelable. The XML constructor reads the static resource, its creative type,
 * the click-through and click-tracking URLs, the tracking events and the size. getCompanionAdsList
 * builds one instance for each node in a list. writeToParcel and the Parcel constructor share a
 * fixed field order, so the two must change together.
 */
package com.belbelix.vastparser.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CompanionAd extends VastElement implements Parcelable {

    static final String STATIC_RESOURCE = "StaticResource";
    static final String CLICK_THROUGH =  "CompanionClickThrough";
    static final String CLICK_TRACKING = "CompanionClickTracking";

    // attributes

    static final String CREATIVE_TYPE = "creativeType";
    static final String WIDTH = "width";
    static final String HEIGHT = "height";

    String staticResource;
    String creativeType;
    String clickThrough;
    Map<String, List<String>> trackingEvents;
    List<String> clickTracking;
    int width;
    int height;

    /**
     * StaticResource and its creativeType stay null when that child is absent. Width and height
     * fall back to 0 when they are missing or not numeric. clickTracking is an empty list, not
     * null, when there are no entries.
     */
    CompanionAd(XPath xPath, Node node) {
        super(xPath);
        Node staticResourceNode = XmlUtils.getNode(xPath, node, STATIC_RESOURCE);
        if (staticResourceNode != null) {
            staticResource = XmlUtils.getValue(staticResourceNode);
            creativeType = XmlUtils.getAttribute(staticResourceNode, CREATIVE_TYPE);
        }
        trackingEvents = XmlUtils.getTrackers(xPath, node);
        clickTracking = XmlUtils.getOptionalNodeValueList(xPath, node, CLICK_TRACKING);
        width = XmlUtils.getOptionalAttributeInt(node, WIDTH);
        height = XmlUtils.getOptionalAttributeInt(node, HEIGHT);
        clickThrough = XmlUtils.getOptionalNodeValue(xPath, node, CLICK_THROUGH);
    }

    public Map<String, List<String>> getTrackingEvents() {
        return trackingEvents;
    }

    public String getStaticResource() {
        return staticResource;
    }

    public String getCreativeType() {
        return creativeType;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    /**
     * True only for a non-empty MIME type that begins with image/, such as image/png; text/html or
     * a null type gives false.
     */
    public boolean isImageResource() {
        return !TextUtils.isEmpty(creativeType) && creativeType.startsWith("image/");
    }

    public List<String> getClickTracking() {
        return clickTracking;
    }

    /**
     * A null node list returns null; otherwise the result holds one ad per node in document order,
     * and zero nodes give an empty list.
     */
    static List<CompanionAd> getCompanionAdsList(XPath xPath, NodeList companionAdsNodes) {
        if (companionAdsNodes == null) {
            return null;
        } else {
            List<CompanionAd> companionAds = new ArrayList<>();
            int length = companionAdsNodes.getLength();
            for (int i = 0; i < length; i++) {
                companionAds.add(new CompanionAd(xPath, companionAdsNodes.item(i)));
            }
            return companionAds;
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: three strings, two ints,
     * the tracking map, then the click list. Changing either side alone misreads every field that
     * follows.
     */
    CompanionAd(Parcel in) {
        super(in);
        staticResource = in.readString();
        creativeType = in.readString();
        clickThrough = in.readString();
        width = in.readInt();
        height = in.readInt();
        // The class loader of this class is used to rebuild the map's list values.
        trackingEvents = in.readHashMap(getClass().getClassLoader());
        clickTracking = new ArrayList<>();
        in.readStringList(clickTracking);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(staticResource);
        dest.writeString(creativeType);
        dest.writeString(clickThrough);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeMap(trackingEvents);
        dest.writeStringList(clickTracking);
    }

    public static final Creator<CompanionAd> CREATOR = new Creator<CompanionAd>() {
        @Override
        public CompanionAd createFromParcel(Parcel in) {
            return new CompanionAd(in);
        }

        @Override
        public CompanionAd[] newArray(int size) {
            return new CompanionAd[size];
        }
    };
}
