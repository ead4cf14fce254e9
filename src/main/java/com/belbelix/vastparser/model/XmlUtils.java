/*
 * Static helpers that evaluate XPath rules against DOM nodes and turn the results into trimmed
 * strings, ints, string lists and a tracking map. The plain variants require the node or value and
 * throw when it is missing or malformed. The Optional variants return null or 0, or skip entries,
 * instead. Every model class in the package builds its fields through these helpers.
 */
package com.belbelix.vastparser.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import lombok.SneakyThrows;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils {

    /**
     * Returns null when the node, its attribute map or the named attribute is missing; otherwise
     * returns the attribute text untrimmed.
     */
    static String getAttribute(Node node, String name) {
        String result = null;
        if (node != null) {
            NamedNodeMap attrs = node.getAttributes();
            if (attrs != null) {
                Node val = attrs.getNamedItem(name);
                if (val != null) {
                    result = val.getTextContent();
                }
            }
        }
        return result;
    }

    /**
     * Throws NumberFormatException when the attribute is missing, since parseInt then gets null,
     * or when it is not an integer.
     */
    static int getAttributeInt(Node node, String name) {
        return Integer.parseInt(getAttribute(node, name));
    }

    /**
     * A missing attribute hands parseInt null, which throws NumberFormatException and leaves 0. So
     * "300" gives 300, and "300px" gives 0.
     */
    static int getOptionalAttributeInt(Node node, String name) {
        int result = 0;
        try {
            result = Integer.parseInt(getAttribute(node, name));
        } catch (NumberFormatException e) {}
        return result;
    }

    @SneakyThrows
    static Node getNode(XPath xPath, Object node, String rule) {
        return (Node) xPath.evaluate(rule, node, XPathConstants.NODE);
    }

    /**
     * Throws NullPointerException when the rule matches nothing, because getValue dereferences the
     * node.
     */
    static String getNodeValue(XPath xPath, Object doc, String rule) {
        return getValue(getNode(xPath, doc, rule));
    }

    static int getNodeValueInt(XPath xPath, Object doc, String rule) {
        return Integer.parseInt(getNodeValue(xPath, doc, rule));
    }

    @SneakyThrows
    static NodeList getNodeList(XPath xPath, Object node, String rule) {
        return (NodeList) xPath.evaluate(rule, node, XPathConstants.NODESET);
    }

    /**
     * Keeps only non-empty trimmed values, so matches with text " " and "u" give [u]; never
     * returns null.
     */
    static List<String> getOptionalNodeValueList(XPath xPath, Object node, String rule) {
        NodeList nodeList = getNodeList(xPath, node, rule);
        List<String> resultList = new ArrayList<>();
        if (nodeList != null) {
            int length = nodeList.getLength();
            for (int i = 0; i < length; i++) {
                Node item = nodeList.item(i);
                String nodeValue = getOptionalValue(item);
                if (!TextUtils.isEmpty(nodeValue)) {
                    resultList.add(nodeValue);
                }
            }
        }
        return resultList;
    }

    /**
     * Keeps empty strings, so matches with text " " and "u" give ["", "u"].
     */
    static List<String> getNodeValueList(XPath xPath, Object node, String rule) {
        NodeList nodeList = getNodeList(xPath, node, rule);
        List<String> resultList = new ArrayList<>();
        int length = nodeList.getLength();
        for (int i = 0; i < length; i++) {
            Node item = nodeList.item(i);
            String nodeValue = getValue(item);
            resultList.add(nodeValue);
        }
        return resultList;
    }

    static String getOptionalNodeValue(XPath xPath, Object doc, String rule) {
        Node node = null;
        try {
            node = getNode(xPath, doc, rule);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // getNode throws XPathExpressionException unchecked; a failed rule yields null
        }
        // A match is trimmed; no match gives null rather than an exception.
        return node != null ? node.getTextContent().trim() : null;
    }

    /**
     * Absent values reach parseInt as null and, like non-numeric text, leave 0.
     */
    static int getOptionalNodeValueInt(XPath xPath, Object doc, String rule) {
        int result = 0;
        try {
            result = Integer.parseInt(getOptionalNodeValue(xPath, doc, rule));
        } catch (NumberFormatException e) {
        }
        return result;
    }

    /**
     * Throws NullPointerException for a null node, so callers use it only where the value is
     * required.
     */
    static String getValue(Node node) {
        return node.getTextContent().trim();
    }

    /**
     * A null node returns null instead of throwing.
     */
    static String getOptionalValue(Node node) {
        String result = null;
        try {
            result = node.getTextContent().trim();
        } catch (NullPointerException ne) {
            // just ignore those, they will return null
        } catch (Exception e) {
            // not sure if this ever happens..
        }
        return result;
    }

    /**
     * Creates a map of all tracking elements, grouped by their event attribute.
     * Progress events are keyed as "progress_" followed by their offset.
     */
    static Map<String, List<String>> getTrackers(XPath xPath, Node node) {
        // Example: tracking children with event start, then progress at offset 10, then progress
        // at offset 20, give the keys start, progress_10 and progress_20, each holding its one
        // URL. A second start URL is appended to the same list in document order.
        Map<String, List<String>> trackingEvents = new HashMap<>();
        NodeList trackingNodes = XmlUtils.getNodeList(xPath, node, "TrackingEvents/*");
        int length = trackingNodes.getLength();
        for (int i = 0; i < length; i++) {
            Node trackingNode = trackingNodes.item(i);
            String event = XmlUtils.getAttribute(trackingNode, "event");
            if ("progress".equals(event)) {
                event = event + "_" + XmlUtils.getAttribute(trackingNode, "offset");
            }
            List<String> stringList;
            // A missing event attribute gives a null key, which HashMap accepts. The put below
            // matters only for a new list, because an existing list is already in the map.
            if (trackingEvents.containsKey(event)) {
                stringList = trackingEvents.get(event);
            } else {
                stringList = new ArrayList<>();
            }
            stringList.add(XmlUtils.getValue(trackingNode));
            trackingEvents.put(event, stringList);
        }
        return trackingEvents;
    }
}
