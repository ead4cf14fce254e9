/*
 * Robolectric unit tests that feed fixed VAST XML strings to VastAd and check what its getters
 * expose. Every test goes through parse, which encodes the text as UTF-8, builds a DOM with the
 * JDK's default DocumentBuilderFactory and hands it, with a fresh XPath, to the VastAd
 * constructor. The COMPANIONS fragment is spliced into both the InLine fixture and the Wrapper
 * document, so the same two companions are expected from either kind of ad. The tests expect
 * trimmed text, kept empty impressions, dropped blank click trackings, zero for a non-integer
 * size, a NO_ADS VastValidationException when a document holds nothing usable, and a
 * NullPointerException when required elements are missing.
 */
package com.belbelix.vastparser.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.belbelix.vastparser.ErrorCodes;
import com.belbelix.vastparser.VastValidationException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies a working android.os.Parcel on the JVM, which companionAdSurvivesParcel
 * needs in order to write and read a CompanionAd.
 */
@RunWith(RobolectricTestRunner.class)
public class VastAdTest {

    /**
     * Edge cases for companion parsing: the first companion has the non-integer height "12px", a
     * StaticResource padded with spaces and one whitespace-only CompanionClickTracking. The second
     * has only an HTMLResource and no StaticResource.
     */
    static final String COMPANIONS = """
            <CompanionAds>
              <Companion width="300" height="12px">
                <StaticResource creativeType="image/png"> https://ads.test/c.png </StaticResource>
                <TrackingEvents><Tracking event="creativeView">https://ads.test/cv</Tracking></TrackingEvents>
                <CompanionClickThrough>https://ads.test/go</CompanionClickThrough>
                <CompanionClickTracking>https://ads.test/cc</CompanionClickTracking>
                <CompanionClickTracking>  </CompanionClickTracking>
              </Companion>
              <Companion><HTMLResource>x</HTMLResource></Companion>
            </CompanionAds>""";

    /**
     * The title is padded, the second Impression is empty, two start trackings share one event,
     * and the progress tracking carries an offset. The first MediaFile URL sits on its own
     * indented line, and scalable is written "TRUE" on the first file and left out on the second.
     */
    static final String INLINE = """
            <VAST version="3.0"><Ad id="1"><InLine>
              <AdTitle> Title </AdTitle><Description>Desc</Description>
              <Error>https://ads.test/err</Error>
              <Impression>https://ads.test/imp1</Impression><Impression></Impression>
              <Creatives><Creative><Linear>
                <Duration>00:00:15</Duration>
                <TrackingEvents>
                  <Tracking event="start">https://ads.test/s1</Tracking>
                  <Tracking event="start">https://ads.test/s2</Tracking>
                  <Tracking event="progress" offset="00:00:05">https://ads.test/p5</Tracking>
                </TrackingEvents>
                <VideoClicks><ClickThrough>https://ads.test/ct</ClickThrough>
                  <ClickTracking>https://ads.test/ck</ClickTracking>
                  <CustomClick>https://ads.test/cu</CustomClick></VideoClicks>
                <MediaFiles>
                  <MediaFile delivery="progressive" type="video/mp4" width="640" height="360" scalable="TRUE">
                    https://ads.test/v.mp4
                  </MediaFile>
                  <MediaFile delivery="streaming" type="video/webm">https://ads.test/v.webm</MediaFile>
                </MediaFiles>
              </Linear></Creative><Creative>""" + COMPANIONS + """
              </Creative></Creatives>
            </InLine></Ad></VAST>""";

    static VastAd parse(String xml) throws Exception {
        // No exception is caught here, so the parser's and VastAd's exceptions reach the test,
        // which is how the failure tests see VastValidationException and NullPointerException.
        return new VastAd(XPathFactory.newInstance().newXPath(), DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void inLineAd() throws Exception {
        InLine inLine = parse(INLINE).getInLine();
        assertEquals("Title", inLine.getAdTitle());
        assertEquals("Desc", inLine.getDescription());
        assertEquals("https://ads.test/err", inLine.getError());
        // Impressions keep empty entries.
        assertEquals(Arrays.asList("https://ads.test/imp1", ""), inLine.getImpression());

        Linear linear = inLine.getLinear();
        assertEquals("00:00:15", linear.getDuration());
        // Both start URLs are kept under one key in document order, so a repeated event adds to
        // its list rather than replacing it.
        assertEquals(Arrays.asList("https://ads.test/s1", "https://ads.test/s2"), linear.getTrackingEvents().get("start"));
        // A progress tracking is keyed by its event name, an underscore and its offset: event
        // progress with offset 00:00:05 gives the key progress_00:00:05.
        assertEquals(Collections.singletonList("https://ads.test/p5"), linear.getTrackingEvents().get("progress_00:00:05"));
        assertEquals("https://ads.test/ct", linear.getClickThrough());
        assertEquals("https://ads.test/ck", linear.getClickTracking());
        assertEquals("https://ads.test/cu", linear.getCustomClick());

        List<MediaFile> media = linear.getMediaFiles();
        assertEquals(2, media.size());
        assertEquals(MediaFile.DELIVERY_PROGRESSIVE, media.get(0).getDelivery());
        assertEquals(MediaFile.TYPE_MP4, media.get(0).getType());
        // The URL was written on its own indented line between the tags, so this shows the
        // surrounding whitespace is trimmed.
        assertEquals("https://ads.test/v.mp4", media.get(0).getUrl());
        // "TRUE" in upper case still reads as true, and the second file, which has no scalable
        // attribute, reads false.
        assertTrue(media.get(0).getScalable());
        assertFalse(media.get(1).getScalable());

        List<CompanionAd> companions = inLine.getCompanionAds();
        assertEquals(2, companions.size());
        CompanionAd companion = companions.get(0);
        // The padded StaticResource text comes back trimmed, while the creativeType attribute is
        // read as written.
        assertEquals("https://ads.test/c.png", companion.getStaticResource());
        assertEquals("image/png", companion.getCreativeType());
        // image/png counts as an image resource; the second companion has no creative type and
        // does not.
        assertTrue(companion.isImageResource());
        assertEquals("https://ads.test/go", companion.getClickThrough());
        // The whitespace-only click tracking is dropped.
        assertEquals(Collections.singletonList("https://ads.test/cc"), companion.getClickTracking());
        assertEquals(Collections.singletonList("https://ads.test/cv"), companion.getTrackingEvents().get("creativeView"));
        // The width attribute "300" parses to the int 300.
        assertEquals(300, companion.width);
        // Not an integer, so 0.
        assertEquals(0, companion.height);
        // Without a StaticResource the resource and type stay null.
        assertNull(companions.get(1).getStaticResource());
        assertFalse(companions.get(1).isImageResource());
    }

    @Test
    public void wrapperAd() throws Exception {
        // This wrapper has no Duration, no MediaFiles and no ClickThrough, so the Linear defaults
        // are checked below alongside the wrapper's own fields.
        Wrapper wrapper = parse("""
                <VAST><Ad><Wrapper>
                  <VASTAdTagURI> https://ads.test/next.xml </VASTAdTagURI>
                  <Impression>https://ads.test/wimp</Impression><Error>https://ads.test/werr</Error>
                  <Creatives><Creative><Linear>
                    <TrackingEvents><Tracking event="complete">https://ads.test/done</Tracking></TrackingEvents>
                    <VideoClicks><ClickTracking>https://ads.test/wck</ClickTracking></VideoClicks>
                  </Linear></Creative><Creative>""" + COMPANIONS + """
                  </Creative></Creatives>
                </Wrapper></Ad></VAST>""").getWrapper();
        // The VASTAdTagURI text is padded in the XML, so this also checks trimming.
        assertEquals("https://ads.test/next.xml", wrapper.getVastAdURI());
        assertEquals(Collections.singletonList("https://ads.test/wimp"), wrapper.getImpression());
        assertEquals("https://ads.test/werr", wrapper.getError());
        Linear linear = wrapper.getLinear();
        // A wrapper without Duration gets "00:00", whereas an InLine without Duration makes
        // parsing throw, as requiredElementsMissingFail expects.
        assertEquals("00:00", linear.getDuration());
        assertTrue(linear.getMediaFiles().isEmpty());
        assertEquals(Collections.singletonList("https://ads.test/done"), linear.getTrackingEvents().get("complete"));
        assertEquals("https://ads.test/wck", linear.getClickTracking());
        assertNull(linear.getClickThrough());
        assertEquals(2, wrapper.getCompanionAds().size());
    }

    @Test
    public void errorOnlyDocumentIsAcceptedAndEmptyOneIsNot() throws Exception {
        // A document with no Ad but a non-blank Error parses, exposing the error on VastAd itself
        // and null for both ad kinds.
        VastAd ad = parse("<VAST><Error>https://ads.test/noad</Error></VAST>");
        assertEquals("https://ads.test/noad", ad.getError());
        assertNull(ad.getInLine());
        assertNull(ad.getWrapper());
        // The first document has neither Ad nor Error; the second has only a blank Error, which is
        // expected to count as none.
        for (String xml : new String[]{"<VAST/>", "<VAST><Error> </Error></VAST>"}) {
            try {
                parse(xml);
                // Reached only when parse returns normally; the failure message is the offending
                // XML.
                fail(xml);
            } catch (VastValidationException e) {
                assertEquals(ErrorCodes.NO_ADS, e.getCode());
            }
        }
    }

    @Test
    public void companionAdSurvivesParcel() throws Exception {
        CompanionAd ad = parse(INLINE).getInLine().getCompanionAds().get(0);
        Parcel parcel = Parcel.obtain();
        ad.writeToParcel(parcel, 0);
        // Writing leaves the read position at the end of the data, so it must be rewound before
        // createFromParcel can read from the start.
        parcel.setDataPosition(0);
        CompanionAd copy = CompanionAd.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(ad.getStaticResource(), copy.getStaticResource());
        assertEquals(ad.getCreativeType(), copy.getCreativeType());
        assertEquals(ad.getClickThrough(), copy.getClickThrough());
        assertEquals(ad.getClickTracking(), copy.getClickTracking());
        assertEquals(ad.getTrackingEvents(), copy.getTrackingEvents());
        // Width and height travel through the parcel too, including the 0 that stands for the
        // unreadable "12px".
        assertEquals(300, copy.width);
        assertEquals(0, copy.height);
    }

    @Test
    public void requiredElementsMissingFail() throws Exception {
        // In order: an InLine without AdTitle, an InLine without Duration, and a Wrapper without
        // VASTAdTagURI.
        String[] broken = {
                INLINE.replace("<AdTitle> Title </AdTitle>", ""),
                INLINE.replace("<Duration>00:00:15</Duration>", ""),
                "<VAST><Ad><Wrapper><Impression>x</Impression></Wrapper></Ad></VAST>",
        };
        for (String xml : broken) {
            // Only NullPointerException is caught, so any other exception escapes and fails the
            // test, and a normal return reaches fail.
            try {
                parse(xml);
                fail(xml);
            } catch (NullPointerException expected) {
            }
        }
    }
}
