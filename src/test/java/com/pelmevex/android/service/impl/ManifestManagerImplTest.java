package com.pelmevex.android.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmevex.android.EngineHost;
import com.pelmevex.android.EngineTest;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.geography.Address;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;

import org.junit.Test;

public class ManifestManagerImplTest extends EngineTest {

    @Test
    public void manifestWithoutARequiredKeyIsNotTaken() throws Exception {
        String manifest = EngineHost.APP + ".json";
        host.write(manifest, host.read(manifest).replace("\"developer\":", "\"developer_missing\":"));
        host.initialize();
        host.waitForRequest("POST /demo-app 200");
        host.runFor(300);
        assertFalse(host.events.has("onStarted started"));
    }

    @Test
    public void notModifiedKeepsTheStoredManifest() {
        host.start();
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
        host.write("mediation.json", "{\"Status\":\"no fill\",\"Payload\":\"\"}");
        host.start();
        host.stop();
        host.events.clear();
        String manifest = EngineHost.APP + ".json";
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
