/*
 * Checks how the manifest is fetched, validated, stored and parsed. A manifest missing a required
 * key is refused, optional sections are parsed, and a deflated body is read. A 304 answer, or a
 * manifest without a usable ad source, keeps the stored copy. Each test edits the served manifest
 * text before starting, then inspects events, server requests or the Manifest held by
 * ManifestManagerImpl. The last test feeds Address.parseHeaders a hand-built response to check how
 * the server's coordinates fill in the location.
 */
package com.pelmevex.android.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmevex.android.EngineHost;
import com.pelmevex.android.EngineTest;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.geography.Address;
import com.pelmevex.android.service.manifest.AdSource;
import com.pelmevex.android.service.manifest.AdSourceFactory;
import com.pelmevex.android.service.manifest.DfpAdSource;
import com.pelmevex.android.service.manifest.Developer;
import com.pelmevex.android.service.manifest.Manifest;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;

public class ManifestManagerImplTest extends EngineTest {

    @Test
    public void manifestWithoutARequiredKeyIsNotTaken() throws Exception {
        String manifest = EngineHost.APP + ".json";
        // Renaming the key removes "developer". The manifest is still served with 200, but after
        // 300 ms of running the engine must not have reported onStarted.
        host.write(manifest, host.read(manifest).replace("\"developer\":", "\"developer_missing\":"));
        host.initialize();
        host.waitForRequest("POST /demo-app 200");
        host.runFor(300);
        assertFalse(host.events.has("onStarted started"));
    }

    @Test
    public void optionalPartsAreReadAndTheDeveloperIsWrittenBackWhole() throws Exception {
        String manifest = EngineHost.APP + ".json";
        // The replace target must match the served text exactly, or the optional sections are not
        // added and the assertions below fail.
        host.write(manifest, host.read(manifest).replace("\"ias\": false }", "\"ias\": false, \"isNativeVideo\": false },"
                + " \"additional_ad_sources\": [{\"zone\": \"welcome\", \"sources\": [{\"source_type\": \"mapped\"},"
                + " {\"source_type\": \"vast\", \"source_order\": 2}]}],"
                + " \"Ad_Variables\": [{\"Zone\": \"welcome\", \"Product_Variables\": [{\"Product\": \"flex\","
                + " \"Vars\": [{\"name\": \"title\", \"value\": \"Hi\", \"note\": \"unpaired\"}]}]}]"));
        host.start();
        Manifest m = ManifestManagerImpl.getInstance().getManifest();
        List<AdSource> sources = m.getAdditionalAdSources("welcome");
        // The sources come back as vast then mapped, the reverse of how they are listed, so
        // listing order is not what decides.
        assertEquals("vast mapped", sources.get(0).getSourceType() + " " + sources.get(1).getSourceType());
        // The extra "note" key in the variable entry is tolerated, and only name and value are
        // read.
        assertEquals("Hi", m.getAd_variables().get("welcome").get(0).getProductVars().get("flex").get("title"));
        Developer developer = new Developer();
        // Reading toJSON() output into a fresh Developer checks that both flags survive writing
        // and reading back.
        developer.read(m.getDeveloper().toJSON());
        assertFalse(developer.getIas() || developer.isNativeVideo());
    }

    @Test
    public void doubleclickSourceWithoutPropertiesOrFeatureGivesItsTargeting() throws Exception {
        host.start();
        DfpAdSource dfp = (DfpAdSource) AdSourceFactory.getInstance().create(new JSONObject("{\"source_type\": \"doubleclick\"}"));
        PelmeVexService.setAdditionalTargetingFeatures(new HashMap<>());
        // With empty additional features and a source that has neither properties nor features,
        // the URI properties are the DFP args followed by ";".
        assertEquals("", dfp.getFeatures());
        assertEquals(dfp.getDFPargs() + ";", dfp.getUriProperties());
    }

    @Test
    public void notModifiedKeepsTheStoredManifest() {
        host.start();
        // The second start finds a stored manifest, so the server answers 304 and the stored copy
        // must still serve the welcome zone.
        host.stop();
        host.events.clear();
        host.start();
        assertTrue(host.server.requests().toString(), host.server.requests().contains("POST /demo-app 304"));
        host.load("welcome");
        assertTrue(host.events.has("onAdReady welcome"));
    }

    @Test
    public void aManifestWithoutAnAdSourceKeepsTheStoredOne() throws Exception {
        host.useManifest("video-app.json");
        // A no-fill mediation answer leaves the video zone on the manifest's own ad source.
        host.write("mediation.json", "{\"Status\":\"no fill\",\"Payload\":\"\"}");
        host.start();
        host.stop();
        host.events.clear();
        String manifest = EngineHost.APP + ".json";
        // After "vast" becomes "unknown" the new manifest has no usable source, yet the video zone
        // still loads from the copy stored by the first start.
        host.write(manifest, host.read(manifest).replace("\"vast\"", "\"unknown\""));
        host.start();
        host.load("video");
        assertTrue(host.events.list().toString(), host.events.has("onAdReady video"));
    }

    @Test
    public void aDeflatedManifestIsRead() {
        host.server.encoding = "deflate";
        host.start();
        host.load("welcome");
        assertTrue(host.events.has("onAdReady welcome"));
    }

    @Test
    public void theServersCoordinatesFillOnlyAnUnsetLocation() {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setHeader("MBX-Lat", "48.5");
        response.setHeader("MBX-Long", "2.25");
        // A set location wins over the MBX-Lat and MBX-Long headers. After resetting to 0,0 the
        // header values are taken, so zero counts as unset.
        PelmeVexService.setLatitude(-33.9);
        PelmeVexService.setLongitude(-70.6);
        new Address().parseHeaders(response);
        assertEquals(-33.9, PelmeVexService.getLatitude(), 0);
        assertEquals(-70.6, PelmeVexService.getLongitude(), 0);
        PelmeVexService.setLatitude(0);
        PelmeVexService.setLongitude(0);
        new Address().parseHeaders(response);
        assertEquals(48.5, PelmeVexService.getLatitude(), 0);
        assertEquals(2.25, PelmeVexService.getLongitude(), 0);
    }
}
