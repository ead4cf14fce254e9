/*
 * Parses the linear creative of an ad: its duration, media files, tracking events and video click
 * URLs. The hasMediaFile flag picks one of two forms. The strict inline form requires Duration and
 * MediaFiles. The wrapper form reads neither and fills in defaults.
 */
package com.belbelix.vastparser.model;

import android.support.annotation.NonNull;

import com.belbelix.vastparser.ErrorCodes;
import com.belbelix.vastparser.VastValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;

import lombok.SneakyThrows;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Linear extends VastElement {

    static final String DURATION = "Duration";
    static final String CLICK_THROUGH = "VideoClicks/ClickThrough";
    static final String CLICK_TRACKING = "VideoClicks/ClickTracking";
    static final String CUSTOM_CLICK = "VideoClicks/CustomClick";
    static final String MEDIA_FILES = "MediaFiles/*";

    @NonNull
    String duration;
    @NonNull
    List<MediaFile> mediaFiles;
    Map<String, List<String>> trackingEvents;
    Map<String, List<String>> trackingProgressEvents;
    String clickThrough;
    String clickTracking;
    String customClick;

    /**
     * SneakyThrows lets VastValidationException and XPath failures leave the constructor without a
     * throws clause, so InLine and Wrapper need no catch.
     */
    @SneakyThrows
    Linear(XPath xPath, Node node, boolean hasMediaFile) {
        super(xPath);

        // With the flag set, a missing Duration makes getNodeValue throw, and a null media node
        // list throws with VAST_VALIDATION.
        if (hasMediaFile) {
            duration = XmlUtils.getNodeValue(xPath, node, DURATION);
            NodeList mediaNodes = XmlUtils.getNodeList(xPath, node, MEDIA_FILES);
            if (mediaNodes == null) {
                throw new VastValidationException("Linear requires MediaFiles", ErrorCodes.VAST_VALIDATION);
            }
            mediaFiles = new ArrayList<>();
            int length = mediaNodes.getLength();
            for (int i = 0; i < length; i++) {
                MediaFile mediaFile = new MediaFile(xPath, mediaNodes.item(i));
                mediaFiles.add(mediaFile);
            }
        } else {
            // Wrapper linears get a duration of 00:00 and an empty media list, so the NonNull
            // getters still return values.
            duration = "00:00";
            mediaFiles = new ArrayList<>();
        }
        // Both branches read tracking and click values; each click value is the first match,
        // trimmed, or null.
        trackingEvents = XmlUtils.getTrackers(xPath, node);
        clickTracking = XmlUtils.getOptionalNodeValue(xPath, node, CLICK_TRACKING);
        customClick = XmlUtils.getOptionalNodeValue(xPath, node, CUSTOM_CLICK);
        clickThrough = XmlUtils.getOptionalNodeValue(xPath, node, CLICK_THROUGH);
    }

    @NonNull
    public String getDuration() {
        return duration;
    }

    @NonNull
    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public Map<String, List<String>> getTrackingEvents() {
        return trackingEvents;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    public String getClickTracking() {
        return clickTracking;
    }

    public String getCustomClick() {
        return customClick;
    }

}
