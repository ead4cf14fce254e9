/*
 * Loads sample_vast.xml from the classpath into a DOM Document and wraps it in a VastAd together
 * with a fresh XPath evaluator. It then walks the model from InLine down to its Linear, media
 * files, tracking and clicks, and on to the companion ads, printing each value.
 */
package com.belbelix.vastparser.example;

import com.belbelix.vastparser.model.CompanionAd;
import com.belbelix.vastparser.model.InLine;
import com.belbelix.vastparser.model.Linear;
import com.belbelix.vastparser.model.MediaFile;
import com.belbelix.vastparser.model.VastAd;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

/**
 * Example, run under Robolectric: parses sample_vast.xml and prints what the model holds.
 */
@RunWith(RobolectricTestRunner.class)
public class VastExample {

    @Test
    public void run() throws Exception {
        Document document;
        // getResourceAsStream gives null when the resource is missing, and DocumentBuilder.parse
        // then throws IllegalArgumentException. try-with-resources closes the stream once parsing
        // ends.
        try (InputStream in = VastExample.class.getResourceAsStream("/sample_vast.xml")) {
            // The default DocumentBuilderFactory is not namespace-aware, so the model sees element
            // names exactly as written.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        VastAd ad = new VastAd(XPathFactory.newInstance().newXPath(), document);

        InLine inLine = ad.getInLine();
        System.out.println("title:       " + inLine.getAdTitle());
        System.out.println("description: " + inLine.getDescription());
        System.out.println("impressions: " + inLine.getImpression());
        System.out.println("error:       " + inLine.getError());
        Linear linear = inLine.getLinear();
        System.out.println("duration:    " + linear.getDuration());
        for (MediaFile media : linear.getMediaFiles()) {
            System.out.println("media:       " + media.getDelivery() + " " + media.getType() + " "
                    + media.getUrl() + " scalable=" + media.getScalable());
        }
        System.out.println("tracking:    " + linear.getTrackingEvents());
        System.out.println("click:       " + linear.getClickThrough() + " tracked by " + linear.getClickTracking());
        for (CompanionAd companion : inLine.getCompanionAds()) {
            System.out.println("companion:   " + companion.getCreativeType() + " " + companion.getStaticResource()
                    + " image=" + companion.isImageResource() + " click=" + companion.getClickThrough()
                    + " tracked by " + companion.getClickTracking());
        }
    }
}
