/*
 * Holds a wrapper ad: the URI of the next VAST document, the impression URLs, an optional error
 * URL, a linear creative without media, and any companion ads.
 */
package com.belbelix.vastparser.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

public class Wrapper extends VastElement {

    static final String WRAPPER_AD_URI = "VASTAdTagURI";
    static final String IMPRESSION = "Impression";
    static final String ERROR = "Error";
    static final String LINEAR = "Creatives/Creative/Linear";
    static final String COMPANION_ADS = "Creatives/Creative/CompanionAds/*";

    @NonNull
    String vastAdURI;
    @NonNull
    List<String> impression;
    @NonNull
    String error;
    @Nullable
    Linear linear;
    @Nullable
    List<CompanionAd> companionAds;

    /**
     * VASTAdTagURI is required and throws when absent, while error is null when absent. Linear is
     * built with hasMediaFile false, so it gets a duration of 00:00 and an empty media list and
     * reads only tracking and click values.
     */
    Wrapper(XPath xPath, Node node) {
        super(xPath);
        vastAdURI = XmlUtils.getNodeValue(xPath, node, WRAPPER_AD_URI);
        impression = XmlUtils.getNodeValueList(xPath, node, IMPRESSION);
        error = XmlUtils.getOptionalNodeValue(xPath, node, ERROR);
        linear = new Linear(xPath, XmlUtils.getNode(xPath, node, LINEAR), false);
        companionAds = CompanionAd.getCompanionAdsList(xPath, XmlUtils.getNodeList(xPath, node, COMPANION_ADS));
    }

    @NonNull
    public String getVastAdURI() {
        return vastAdURI;
    }

    @NonNull
    public List<String> getImpression() {
        return impression;
    }

    @Nullable
    public String getError() {
        return error;
    }

    @Nullable
    public List<CompanionAd> getCompanionAds() {
        return companionAds;
    }

    @Nullable
    public Linear getLinear() {
        return linear;
    }
}
