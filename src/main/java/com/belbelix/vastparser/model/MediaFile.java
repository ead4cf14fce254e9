/*
 * Captures one media file entry. The URL comes from the element text. The delivery, type, size,
 * codec, id, bitrate, scaling, aspect-ratio and API attributes are kept as strings, except
 * scalable, which is a boolean.
 */
package com.belbelix.vastparser.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

public class MediaFile extends VastElement {

    // attributes
    static final String DELIVERY = "delivery";
    /**
     * Public values that callers can compare with getDelivery and getType.
     */
    public static String DELIVERY_PROGRESSIVE = "progressive";
    static final String TYPE = "type";
    public static String TYPE_MP4 = "video/mp4";
    static final String WIDTH = "width";
    static final String HEIGHT = "height";
    static final String CODEC = "codec";
    static final String ID = "id";
    static final String BITRATE = "bitrate";
    static final String SCALABLE = "scalable";
    static final String MAINTAIN_ASPECT_RATIO = "maintainAspectRatio";
    static final String API_FRAMEWORK = "apiFramework";

    @NonNull
    String delivery;
    @NonNull
    String type;
    @NonNull
    String width;
    @NonNull
    String height;
    @NonNull
    String url;
    @Nullable
    String codec;
    @Nullable
    String id;
    @Nullable
    String bitrate;
    boolean scalable;
    @Nullable
    String maintainAspectRatio;
    @Nullable
    String apiFramework;

    /**
     * Each attribute is null when absent. The URL is the trimmed element text, and a null node
     * would throw inside getValue.
     */
    MediaFile(XPath xPath, Node node) {
        super(xPath);
        delivery = XmlUtils.getAttribute(node, DELIVERY);
        type = XmlUtils.getAttribute(node, TYPE);
        width = XmlUtils.getAttribute(node, WIDTH);
        height = XmlUtils.getAttribute(node, HEIGHT);
        url = XmlUtils.getValue(node);
        codec = XmlUtils.getAttribute(node, CODEC);
        id = XmlUtils.getAttribute(node, ID);
        bitrate = XmlUtils.getAttribute(node, BITRATE);
        // parseBoolean is true only for "true" in any letter case, so a missing or different value
        // gives false.
        scalable = Boolean.parseBoolean(XmlUtils.getAttribute(node, SCALABLE));
        maintainAspectRatio = XmlUtils.getAttribute(node, MAINTAIN_ASPECT_RATIO);
        apiFramework = XmlUtils.getAttribute(node, API_FRAMEWORK);
    }

    @NonNull
    public String getType() {
        return type;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @NonNull
    public String getDelivery() {
        return delivery;
    }

    public boolean getScalable() {
        return scalable;
    }
}
