/*
 * Covers VAST ad loading: following a wrapper to its inline document, caching the mp4 and page
 * assets, and filling a template or page with local file URLs. It also runs direct checks on
 * VastWorkflow.getVASTinfo and parseVAST. Zones come from the video manifest or from an HTML page
 * bound with host.mapZone. Served files are rewritten before start to probe queries, dollar signs,
 * whitespace around URIs and broken XML. As the expected paths show, cached files land in the
 * external cache's .hide folder, named by their server path with slashes turned into dots.
 */
package com.pelmevex.android.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelmevex.android.EngineHost;
import com.pelmevex.android.EngineTest;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.manifest.VastAdSource;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

public class VastWorkflowTest extends EngineTest {

    @Test
    public void vastAdFromTheManifestSourceFollowsTheWrapperCachesAndFillsTheTemplate() throws Exception {
        host.useManifest("video-app.json");
        JSONObject manifest = new JSONObject(host.read(EngineHost.APP + ".json"));
        // Removing the mediation source sends the video zone straight to the manifest's VAST
        // source.
        manifest.remove("mediation_source");
        host.write(EngineHost.APP + ".json", manifest.toString());
        host.start();
        host.load("video");
        assertTrue(host.events.list().toString(), host.events.has("onAdReady video"));
        // The wrapper request carries zone, app and mp4 format in its query, and the app also
        // arrives as the X-App header.
        assertTrue(host.server.requests().stream().anyMatch(r -> r.matches(
                "GET /vast/wrapper\\.xml\\?.*zone=video.* 200") && r.contains("app=demo-app") && r.contains("format=mp4")));
        assertEquals("demo-app", host.server.headers("GET /vast/wrapper.xml?").getFirst("X-App"));
        assertTrue(host.server.requests().contains("GET /vast/inline.xml 200"));

        VastAdState ad = (VastAdState) PelmeVexService.getByZone("video");
        File video = new File(host.app.getExternalCacheDir(), ".hide/.vast.video.mp4");
        // The served video is 24 bytes, so a file of that length shows the whole download was
        // kept.
        assertEquals(24, video.length());
        assertEquals("65", ad.getDuration());
        String html = ad.getReplacedHtml();
        assertTrue(html.contains("src=\"file://" + video.getAbsolutePath() + "\""));
        assertTrue(html.contains("Zone video of video"));
        assertTrue(html.contains("mbrix://command?cmd="));
        assertTrue(html.contains("file://" + new File(host.app.getExternalCacheDir(), ".hide/.assets.logo.png").getAbsolutePath()));
        // the wrapper's impression is merged into the inline document that the page gets
        assertTrue(html.contains("vast=wrapper-impression") && html.contains("vast=impression"));

        // no mp4 media file, then a document that is no XML: unavailable
        host.write("vast/inline.xml", host.read("vast/inline.xml").replace("video/mp4", "video/ogg"));
        host.load("nomp4");
        host.write("vast/inline.xml", "<VAST><InLine>");
        host.load("badxml");
        assertTrue(host.events.has("onAdUnavailable nomp4"));
        assertTrue(host.events.has("onAdUnavailable badxml"));
    }

    @Test
    public void pageNamingAVastDocumentGetsItsVideoAndDuration() throws Exception {
        host.mapZone("video", "ads/video.html");
        host.start();
        host.load("video");
        assertTrue(host.events.list().toString(), host.events.has("onAdReady video"));
        assertTrue(host.server.requests().contains("GET /vast/wrapper.xml 200"));
        File video = new File(host.app.getExternalCacheDir(), ".hide/.vast.video.mp4");
        assertEquals(24, video.length());
        String html = PelmeVexService.getByZone("video").getReplacedHtml();
        assertTrue(html.contains("Config.video.mp4 = \"file://" + video.getAbsolutePath() + "\";"));
        assertTrue(html.contains("Config.video.duration = \"65\";"));
    }

    @Test
    public void spacedWrapperUrisDollarSignsAndTemplateAssetQueriesAreKept() throws Exception {
        host.useManifest("video-app.json");
        // The logo URL gains "?v=2" in the manifest and the template, yet the expected cached name
        // is still .assets.logo.png.
        JSONObject manifest = new JSONObject(host.read(EngineHost.APP + ".json").replace("logo.png", "logo.png?v=2"));
        manifest.remove("mediation_source");
        host.write(EngineHost.APP + ".json", manifest.toString());
        host.write("vast/template.html", host.read("vast/template.html").replace("logo.png", "logo.png?v=2"));
        // Newlines and spaces around the CDATA must be trimmed for the wrapper to be followed.
        host.write("vast/wrapper.xml", host.read("vast/wrapper.xml").replace("<![CDATA[{{server}}/vast/inline.xml]]>",
                "\n        <![CDATA[{{server}}/vast/inline.xml]]>\n      "));
        // "$1" must reach the page literally, which would break if the text went through a
        // replacement that reads $ as a group reference.
        host.write("vast/inline.xml", host.read("vast/inline.xml").replace("vast=impression", "vast=impression&price=$1"));
        host.start();
        host.load("video");
        assertTrue(host.events.list().toString(), host.events.has("onAdReady video"));
        String html = PelmeVexService.getByZone("video").getReplacedHtml();
        assertTrue(html.contains("vast=impression&price=$1"));
        assertTrue(html.contains("src=\"file://" + new File(host.app.getExternalCacheDir(), ".hide/.assets.logo.png").getAbsolutePath() + "\""));
    }

    @Test
    public void pageAssetAndVideoUrlsWithQueriesOrDollarSignsAreSwappedForTheirFiles() throws Exception {
        // The logo query is added both in the manifest and in the welcome page that names the
        // asset.
        for (String f : new String[] {EngineHost.APP + ".json", "ads/welcome.html"}) {
            host.write(f, host.read(f).replace("logo.png", "logo.png?v=2"));
        }
        // The video URL gets a query holding "$1", and the page must still point at the cached
        // mp4.
        host.write("vast/inline.xml", host.read("vast/inline.xml").replace("vast/video.mp4", "vast/video.mp4?k=$1"));
        host.mapZone("video", "ads/video.html");
        host.start();
        host.load("welcome");
        host.load("video");
        assertTrue(host.events.list().toString(), host.events.has("onAdReady welcome") && host.events.has("onAdReady video"));
        assertTrue(PelmeVexService.getByZone("welcome").getReplacedHtml().contains(
                "src=\"file://" + new File(host.app.getExternalCacheDir(), ".hide/.assets.logo.png").getAbsolutePath() + "\""));
        File video = new File(host.app.getExternalCacheDir(), ".hide/.vast.video.mp4");
        assertTrue(PelmeVexService.getByZone("video").getReplacedHtml().contains("Config.video.mp4 = \"file://" + video.getAbsolutePath() + "\";"));
    }

    @Test
    public void jsonAdKeepsItsEscapesAndGetsItsCachedAssetUrls() throws Exception {
        host.write("ads/bridge.js", "var bridge = 1;");
        host.write("ads/template.html", "<html><script src=\"<!--BRIDGE_SRC-->\"></script></html>");
        // The title holds escaped quotes and a newline that must survive parsing and the asset
        // rewrite.
        host.write("ads/json.json", "{\"sdkType\":\"pelmevex\",\"payload\":{\"adsvrCreativeID\":\"1001\"},"
                + "\"copy\":{\"brandName\":\"Demo\",\"title\":\"Say \\\"hi\\\"\\nnow\"},\"structure\":{\"type\":\"rally\"},"
                + "\"assets\":{\"sdkAndroidSrc\":\"{{server}}/ads/bridge.js?v=2\"},\"creative_tag\":\"{{server}}/ads/template.html\"}");
        host.mapZone("json", "ads/json.json");
        host.start();
        host.load("json");
        assertTrue(host.events.list().toString(), host.events.has("onAdReady json"));
        JSONObject ad = PelmeVexService.getByZone("json").getDfpJSON();
        assertEquals("Say \"hi\"\nnow", ad.getJSONObject("copy").getString("title"));
        // The asset URL is replaced by the cached file path, and its "?v=2" query is not part of
        // the file name.
        assertEquals("file://" + new File(host.app.getExternalCacheDir(), ".hide/.ads.bridge.js").getAbsolutePath(),
                ad.getJSONObject("assets").getString("sdkAndroidSrc"));
    }

    @Test
    public void failedDownloadsGiveTheirConnectionsBack() throws Exception {
        // A runtime built with null is enough to call doStreamGet directly.
        PelmeVexRuntime rt = new PelmeVexRuntime(null);
        URI missing = URI.create(host.server.baseUrl() + "/missing.xml");
        AtomicInteger failed = new AtomicInteger();
        // one more than the 100 connections the client keeps to one server
        Thread gets = new Thread(() -> {
            for (int i = 0; i < 101; i++) {
                try {
                    rt.doStreamGet(missing, null);
                } catch (Exception e) {
                    failed.incrementAndGet();
                }
            }
        });
        // A daemon thread with a timed join means a hang shows up as a short count and does not
        // keep the run alive.
        gets.setDaemon(true);
        gets.start();
        gets.join(20000);
        assertEquals(101, failed.get());
    }

    /**
     * Gives the direct workflow calls a state with a VastAdSource attached, for the zone "rules".
     */
    private static VastAdState vastState() {
        VastAdState state = new VastAdState(new AdLoadRequestEvent("rules", new HashMap<>()));
        state.setAdSource(new VastAdSource());
        return state;
    }

    @Test
    public void wrappersAreFollowedUpToSevenDocuments() throws Exception {
        Files.createDirectories(host.folder.resolve("chain"));
        // Builds chain/1.xml to chain/7.xml, each a wrapper pointing at the next, with chain/7
        // pointing at the inline document. Each carries the impression w<i>.
        for (int i = 1; i <= 7; i++) {
            String next = i == 7 ? "vast/inline.xml" : "chain/" + (i + 1) + ".xml";
            host.write("chain/" + i + ".xml", "<VAST><Ad><Wrapper><VASTAdTagURI>" + host.server.baseUrl() + "/" + next
                    + "</VASTAdTagURI><Impression>w" + i + "</Impression></Wrapper></Ad></VAST>");
        }
        host.write("ads/deep.html", host.read("ads/video.html").replace("vast/wrapper.xml", "chain/1.xml"));
        host.mapZone("deep", "ads/deep.html");
        host.start();
        // Starting at chain/2 passes six wrappers and then the inline document. The result has the
        // inline media file and XML holding impressions w2 to w7.
        VastAdState six = new VastWorkflow().getVASTinfo(host.server.baseUrl() + "/chain/2.xml", vastState(), new PelmeVexRuntime(null));
        assertEquals(host.server.baseUrl() + "/vast/video.mp4", six.getMediaFile());
        assertTrue(six.getXML().contains("w2") && six.getXML().contains("w7"));

        // seven wrappers put the inline document eighth: fetched, then the ad fails, once
        host.load("deep");
        // Running 300 ms longer gives any repeated request or event time to show.
        host.runFor(300);
        // Two inline fetches: one from the direct getVASTinfo call, one from the deep zone. The
        // deep zone then reports unavailable exactly once.
        assertEquals(2, host.server.requests().stream().filter(r -> r.startsWith("GET /vast/inline.xml")).count());
        assertEquals(1, host.events.list().stream().filter("onAdUnavailable deep"::equals).count());
    }

    /**
     * Wraps the given duration, left out when null, and media files in a minimal inline document.
     * It runs parseVAST on it and returns "duration mediaFile".
     */
    private static String inline(String duration, String mediaFiles) throws Exception {
        String xml = "<VAST><Ad><InLine><Creatives><Creative><Linear>"
                + (duration == null ? "" : "<Duration>" + duration + "</Duration>")
                + "<MediaFiles>" + mediaFiles + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        VastAdState state = vastState();
        new VastWorkflow().parseVAST(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), state);
        return state.getDuration() + " " + state.getMediaFile();
    }

    @Test
    public void durationIsReadAsWholeSeconds() throws Exception {
        String mp4 = "<MediaFile type=\"video/mp4\">v.mp4</MediaFile>";
        // "00:01:05" gives 65 and "01:00:00.250" gives 3600, dropping the fraction. A missing or
        // non-clock duration throws.
        assertEquals("65 v.mp4", inline("00:01:05", mp4));
        assertEquals("3600 v.mp4", inline("01:00:00.250", mp4));
        assertThrows(Exception.class, () -> inline(null, mp4));
        assertThrows(Exception.class, () -> inline("65 seconds", mp4));
    }

    @Test
    public void theFirstMp4MediaFileIsChosen() throws Exception {
        // The webm file is skipped, and the first mp4 is taken with CDATA and surrounding
        // whitespace trimmed. b.mp4 is ignored.
        assertEquals("5 https://cdn/a.mp4", inline("00:00:05", "<MediaFile type=\"video/webm\">https://cdn/a.webm</MediaFile>"
                + "<MediaFile type=\"video/mp4\">\n  <![CDATA[https://cdn/a.mp4]]>\n</MediaFile>"
                + "<MediaFile type=\"video/mp4\">https://cdn/b.mp4</MediaFile>"));
        assertThrows(Exception.class, () -> inline("00:00:05", "<MediaFile type=\"video/webm\">a.webm</MediaFile>"));
        // A MediaFile without a type is not taken, even when its URL ends in .mp4.
        assertThrows(Exception.class, () -> inline("00:00:05", "<MediaFile>a.mp4</MediaFile>"));
    }
}
