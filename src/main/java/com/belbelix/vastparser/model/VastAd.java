/*
 * Entry point for a parsed VAST document. It finds the first Wrapper and the first InLine ad under
 * /VAST/Ad, and the top-level Error URL, using absolute XPath rules. Construction succeeds when at
 * least one of these is present; otherwise it fails with NO_ADS.
 */
package com.belbelix.vastparser.model;

import android.text.TextUtils;

import com.belbelix.vastparser.ErrorCodes;
import com.belbelix.vastparser.VastValidationException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class VastAd extends VastElement {
    static final String WRAPPER = "/VAST/Ad/Wrapper";
    static final String INLINE = "/VAST/Ad/InLine";
    static final String ERROR = "/VAST/Error";

    private Wrapper wrapper;
    private InLine inLine;
    private String error;

    @SneakyThrows
    public VastAd(XPath xPath, Document doc) {
        super(xPath);
        // Absolute paths are evaluated from the document root. Only the first match of each rule
        // is used, and wrapper and inLine may both be set.
        Node wrappedAdNode = (Node) xPath.evaluate(WRAPPER, doc, XPathConstants.NODE);
        if (wrappedAdNode != null) {
            wrapper = new Wrapper(xPath, wrappedAdNode);
        }
        Node inLineAdNode = (Node) xPath.evaluate(INLINE, doc, XPathConstants.NODE);
        if (inLineAdNode != null) {
            inLine = new InLine(xPath, inLineAdNode);
        }
        error = XmlUtils.getOptionalNodeValue(xPath, doc, ERROR);
        // A response that holds only an error passes this check, leaving wrapper and inLine null.
        if (wrapper == null && inLine == null && TextUtils.isEmpty(error)) {
            throw new VastValidationException("VastAd requires to have Wrapper Or InLine", ErrorCodes.NO_ADS);
        }
    }

    public String getError() {
        return error;
    }

    public InLine getInLine() {
        return inLine;
    }

    public Wrapper getWrapper() {
        return wrapper;
    }
}
