/*
 * Models one icon element: its static resource, click-through URL, click and view tracking URLs,
 * and its size, each read by an XPath rule relative to the icon node. getIconList turns a node
 * list into icons in document order.
 */
package com.belbelix.vastparser.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Icon extends VastElement {

    static final String CLICK_TRACKING = "IconClicks/IconClickTracking";
    static final String CLICK_THROUGH = "IconClicks/IconClickThrough";
    static final String VIEW_TRACKING = "IconViewTracking";
    static final String STATIC_RESOURCE = "StaticResource";

    // attributes
    static final String HEIGHT = "height";
    static final String WIDTH = "width";

    String staticResource;
    String clickThrough;
    String clickTracking;
    String viewTracking;

    int width;
    int height;

    /**
     * StaticResource is required, because getNodeValue throws when it is missing. The other
     * strings are null when absent, and width and height become 0 when absent or not an integer,
     * since parseInt rejects null.
     */
    Icon(XPath xPath, Node node) {
        super(xPath);
        staticResource = XmlUtils.getNodeValue(xPath, node, STATIC_RESOURCE);
        clickThrough = XmlUtils.getOptionalNodeValue(xPath, node, CLICK_THROUGH);
        clickTracking = XmlUtils.getOptionalNodeValue(xPath, node, CLICK_TRACKING);
        viewTracking = XmlUtils.getOptionalNodeValue(xPath, node, VIEW_TRACKING);
        width = XmlUtils.getOptionalNodeValueInt(xPath, node, WIDTH);
        height = XmlUtils.getOptionalNodeValueInt(xPath, node, HEIGHT);
    }

    public String getStaticResource() {
        return staticResource;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    public String getClickTracking() {
        return clickTracking;
    }

    public String getViewTracking() {
        return viewTracking;
    }

    /**
     * A null node list gives null, and an empty node list gives an empty list.
     */
    static List<Icon> getIconList(XPath xPath, NodeList iconNodes) {
        if (iconNodes == null) {
            return null;
        } else {
            List<Icon> icons = new ArrayList<>();
            int length = iconNodes.getLength();
            for (int i = 0; i < length; i++) {
                Icon icon = new Icon(xPath, iconNodes.item(i));
                icons.add(icon);
            }
            return icons;
        }
    }
}
