/*
 * Holds the parsed content of an inline ad, read relative to the InLine node that VastAd passes
 * in. That content is the title, the impression URLs, the linear creative with its media files, an
 * optional description and error URL, and any companion ads.
 */
package com.belbelix.vastparser.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

public class InLine extends VastElement {

    static final String AD_TITLE = "AdTitle";
    static final String DESCRIPTION = "Description";
    static final String ERROR = "Error";
    static final String IMPRESSION = "Impression";
    static final String LINEAR = "Creatives/Creative/Linear";
    static final String COMPANION_ADS = "Creatives/Creative/CompanionAds/*";

    @NonNull
    String adTitle;
    @NonNull
    List<String> impression;
    @Nullable
    String description;
    @NonNull
    Linear linear;
    @Nullable
    String error;
    @Nullable
    List<CompanionAd> companionAds;

    /**
     * AdTitle and the Linear are required: a missing AdTitle fails inside getNodeValue, and Linear
     * is built with hasMediaFile true, so it demands Duration and MediaFiles. Impression keeps
     * every match, including those with empty text.
     */
    InLine(XPath xPath, Node node) {
        super(xPath);
        adTitle = XmlUtils.getNodeValue(xPath, node, AD_TITLE);
        impression = XmlUtils.getNodeValueList(xPath, node, IMPRESSION);
        linear = new Linear(xPath, XmlUtils.getNode(xPath, node, LINEAR), true);
        description = XmlUtils.getOptionalNodeValue(xPath, node, DESCRIPTION);
        error = XmlUtils.getOptionalNodeValue(xPath, node, ERROR);
        // COMPANION_ADS matches every child of CompanionAds and yields one CompanionAd for each.
        companionAds = CompanionAd.getCompanionAdsList(xPath, XmlUtils.getNodeList(xPath, node, COMPANION_ADS));
    }

    @NonNull
    public String getAdTitle() {
        return adTitle;
    }

    @NonNull
    public List<String> getImpression() {
        return impression;
    }

    @NonNull
    public Linear getLinear() {
        return linear;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getError() {
        return error;
    }

    @Nullable
    public List<CompanionAd> getCompanionAds() {
        return companionAds;
    }
}
