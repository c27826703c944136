package com.pelmevex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adserver.AdServer;

import com.pelmevex.android.EngineHost;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.workflow.AdState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PelmevexAPITest {
    private static final String APP = "demo-app";
    private EngineHost host;
    private AdServer server;
    private IPelmevexAPI api;

    @Before
    public void setUp() throws Exception {
        host = new EngineHost();
        server = new AdServer(0, Paths.get("stubs/adserver/sample"));
        api = PelmevexAPI.getInstance();
    }

    @After
    public void tearDown() {
        api.onDestroy(host.app);
        host.runFor(100);
        PelmevexAPI.reset();
        server.stop();
    }

    private void start() {
        api.initialize(host.app, server.baseUrl(), APP, host.events, false);
        api.onResume(host.app);
        host.runUntil(() -> host.events.has("onStarted started"), 30000);
    }

    @Test
    public void initializeFetchesManifestAndStarts() {
        start();
        assertTrue(server.requests().toString(), server.requests().contains("POST /" + APP + " 200"));
    }

    @Test
    public void loadCachesAssetsPreparesPageAndReportsReady() {
        start();
        api.load(host.app, "welcome");
        host.runUntil(() -> host.events.has("onAdReady welcome"), 30000);
        AdState ad = PelmeVexService.getByZone("welcome");
        assertTrue(ad.getReplacedHtml().contains("mbrix://command?cmd="));
        File asset = new File(host.app.getExternalCacheDir(), ".hide/.assets.logo.png");
        assertEquals(79, asset.length());
        assertTrue(ad.getReplacedHtml().contains(asset.getAbsolutePath()));
    }

    @Test
    public void zonesWithoutAnAdAreUnavailable() {
        start();
        api.load(host.app, "backfill");
        api.load(host.app, "nowhere");
        host.runUntil(() -> host.events.has("onAdUnavailable backfill") && host.events.has("onAdUnavailable nowhere"), 30000);
        assertFalse(host.events.list().toString(), host.events.list().toString().contains("onAdReady"));
    }
}
