/*
 * Drives the engine's public API from start to finish through EngineHost. Initialization posts for
 * the app manifest, and each load ends as ready or unavailable. Pause, resume, reset and stop
 * change when the engine reports and what it keeps. Each test runs against the local ad server,
 * which serves a copy of the sample folder. Moving or editing files in that copy changes what the
 * engine receives.
 */
package com.pelmevex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmevex.android.EngineTest;
import com.pelmevex.android.PelmeVex;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.workflow.AdState;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

public class PelmevexAPITest extends EngineTest {

    @Test
    public void initializeFetchesManifestAndStarts() {
        host.start();
        // The message argument prints all recorded requests on failure; each entry reads method,
        // path, then status.
        assertTrue(host.server.requests().toString(), host.server.requests().contains("POST /demo-app 200"));
    }

    @Test
    public void initializeAgainstARefusingServerRetriesLater() throws Exception {
        // Renaming the manifest makes the server answer 404 while keeping the file so it can be
        // restored.
        Files.move(host.folder.resolve("demo-app.json"), host.folder.resolve("later.json"));
        host.initialize();
        host.waitForRequest("POST /demo-app 404");
        // Gives the engine time to act on the 404; it must not report as started.
        host.runFor(300);
        assertFalse(host.events.has("onStarted started"));
        Files.move(host.folder.resolve("later.json"), host.folder.resolve("demo-app.json"));
        // With the manifest restored, moving the Robolectric clock on 20 seconds lets the engine's
        // delayed retry come due and succeed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        host.runUntil(() -> host.events.has("onStarted started"), 30000);
    }

    @Test
    public void loadCachesAssetsPreparesPageAndReportsReady() {
        host.start();
        host.load("welcome");
        assertTrue(host.events.has("onAdReady welcome"));
        AdState ad = PelmeVexService.getByZone("welcome");
        // The prepared page has the command URL scheme written into it.
        assertTrue(ad.getReplacedHtml().contains("mbrix://command?cmd="));
        // Fetched assets are cached under .hide in the external cache, with the path turned into a
        // dotted file name; 79 is the byte size of the sample logo.
        File asset = new File(host.app.getExternalCacheDir(), ".hide/.assets.logo.png");
        assertEquals(79, asset.length());
        // The page refers to the cached copy by its absolute path.
        assertTrue(ad.getReplacedHtml().contains(asset.getAbsolutePath()));
    }

    @Test
    public void zonesWithoutAnAdAreUnavailable() {
        host.start();
        // Both zones end as unavailable; load waits for either answer, so each call returns.
        host.load("backfill");
        host.load("nowhere");
        assertTrue(host.events.has("onAdUnavailable backfill"));
        assertTrue(host.events.has("onAdUnavailable nowhere"));
    }

    @Test
    public void lifecycleAttachesDetachesAndStops() throws Exception {
        host.start();
        // While paused, the load still fetches its assets, but onAdReady is held back until
        // onResume.
        host.api().onPause(host.app);
        host.api().load(host.app, "welcome");
        host.waitForRequest("GET /assets/logo.png 200");
        host.runFor(300);
        assertFalse(host.events.has("onAdReady welcome"));
        host.api().onResume(host.app);
        host.runUntil(() -> host.events.has("onAdReady welcome"), 10000);

        HashMap<String, String> vars = new HashMap<>();
        vars.put("player", "p-1");
        // The values come back through getSocialVars only after the engine has handled them, hence
        // the wait.
        PelmeVex.setMbrixVars(host.app, vars);
        host.runUntil(() -> "p-1".equals(PelmeVex.getSocialVars(host.app).get("player")), 10000);

        // Reset drops the stored manifest before stopping; after the stop, the zone's ad state is
        // gone.
        PelmevexAPI.reset();
        host.stop();
        assertNull(PelmeVexService.getByZone("welcome"));

        // with the stored manifest dropped, a refusing server leaves the engine unstarted
        Files.move(host.folder.resolve("demo-app.json"), host.folder.resolve("later.json"));
        host.events.clear();
        host.initialize();
        host.waitForRequest("POST /demo-app 404");
        host.runFor(300);
        assertFalse(host.events.has("onStarted started"));
    }
}
