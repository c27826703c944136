/*
 * Covers several service behaviours. It checks how an ad's type is recognised from a served HTML
 * page or JSON descriptor, and how targeting maps go to and from Android Bundles under a key
 * suffix. It also checks how StorageManagerImpl fetches download sets and how the Bridge delegate
 * becomes ready. Fetches finish asynchronously, so done and failed callbacks are counted in
 * AtomicIntegers and waited on through host.runUntil. Raw loopback ServerSockets serve a truncated
 * answer that the test server cannot produce.
 */
package com.pelmevex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.pelmevex.android.EngineTest;
import com.pelmevex.android.service.impl.Delegate;
import com.pelmevex.android.service.impl.StorageManagerImpl;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.workflow.DownloadItem;
import com.pelmevex.android.workflow.DownloadSet;

import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PelmeVexServiceTest extends EngineTest {

    @Test
    public void adTypeIsReadFromHtmlAndFromJson() throws Exception {
        String welcome = host.read("ads/welcome.html");
        // Dropping everything before "<html" leaves a page without whatever welcome.html carries
        // ahead of it, and the page is still expected to load.
        host.write("ads/untyped.html", welcome.substring(welcome.indexOf("<html")));
        host.write("ads/bridge.js", "var bridge = 1;");
        host.write("ads/template.html", "<html><script src=\"<!--BRIDGE_SRC-->\"></script></html>");
        // The {{server}} placeholders in the served JSON point the bridge asset and the creative
        // tag at the test server.
        host.write("ads/json.json", "{\"sdkType\":\"pelmevex\",\"payload\":{\"adsvrCreativeID\":\"1001\"},"
                + "\"copy\":{\"brandName\":\"Demo\"},\"structure\":{\"type\":\"rally\"},"
                + "\"assets\":{\"sdkAndroidSrc\":\"{{server}}/ads/bridge.js\"},\"creative_tag\":\"{{server}}/ads/template.html\"}");
        // An sdkType of "default" is expected to end in onAdUnavailable, while "pelmevex" loads.
        host.write("ads/json-default.json", "{\"sdkType\":\"default\"}");
        host.mapZone("untyped", "ads/untyped.html");
        host.mapZone("json", "ads/json.json");
        host.mapZone("jsondefault", "ads/json-default.json");
        host.start();

        host.load("untyped");
        host.load("json");
        host.load("jsondefault");

        assertTrue(host.events.list().toString(), host.events.has("onAdReady untyped"));
        assertTrue(host.events.list().toString(), host.events.has("onAdReady json"));
        assertTrue(host.events.has("onAdUnavailable jsondefault"));
        assertEquals("pelmevex", PelmeVexService.getByZone("json").getType());
        // The bridge asset URL is expected to be swapped for a cached file whose name flattens the
        // server path with dots, as ".ads.bridge.js".
        assertTrue(PelmeVexService.getByZone("json").getReplacedHtml().contains(".ads.bridge.js"));
    }

    @Test
    public void suffixedTargetsAreReadBackAndCompared() {
        Map<String, String> targets = new HashMap<>();
        targets.put("age", "30");
        // With suffix "_t", the key "age" is stored as "age_t". Of the three bundle entries, the
        // read-back map holds two.
        Bundle bundle = Utils.hashMapToBundle(targets, new Bundle(), "_t");
        bundle.putString("other", "x");
        bundle.putInt("count_t", 3);
        Map<String, String> read = Utils.bundleToHashMap(bundle, "_t");
        assertEquals("30", read.get("age_t"));
        assertEquals(2, read.size());

        Map<String, String> same = new HashMap<>(read);
        // targetsEqual holds for a plain copy. It must fail once the copy sets count_t to "3", and
        // again when it instead gains a null-valued "count".
        assertTrue(Utils.targetsEqual(read, same));
        same.put("count_t", "3");
        assertFalse(Utils.targetsEqual(read, same));
        same.remove("count_t");
        same.put("count", null);
        assertFalse(Utils.targetsEqual(read, same));
    }

    /** Fetches one file, as a set of its own. */
    private static void fetch(StorageManagerImpl storage, String url, File file, AtomicInteger done, AtomicInteger failed) {
        // One item per set means the set's done or failed callback fires for this file alone.
        DownloadSet set = new DownloadSet(done::incrementAndGet, failed::incrementAndGet);
        set.add(new DownloadItem(url, file.getPath(), 0));
        storage.fetch(set);
    }

    @Test
    public void largeDownloadSetsAreFetchedWhole() throws Exception {
        StorageManagerImpl storage = StorageManagerImpl.getInstance(host.app);
        AtomicInteger done = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        DownloadSet set = new DownloadSet(done::incrementAndGet, failed::incrementAndGet);
        // All 210 items go in a single set, and the set's done callback is awaited with no failure
        // counted.
        for (int i = 0; i < 210; i++) {
            set.add(new DownloadItem(host.server.baseUrl() + "/assets/logo.png", new File(storage.baseDir(), "logo" + i).getPath(), 0));
        }
        storage.fetch(set);
        host.runUntil(() -> done.get() == 1, 30000);
        assertEquals(0, failed.get());
    }

    @Test
    public void failedDownloadsLeaveNoFileAndFreeTheirConnection() throws Exception {
        StorageManagerImpl storage = StorageManagerImpl.getInstance(host.app);
        AtomicInteger done = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        // a download that breaks midway leaves no file that a later fetch would take as cached
        File cut = new File(storage.baseDir(), "cut");
        // Port 0 lets the system pick a free loopback port, and the backlog is one connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            fetch(storage, "http://127.0.0.1:" + server.getLocalPort() + "/cut", cut, done, failed);
            try (Socket connection = server.accept()) {
                // Content-Length promises 100 bytes but only 7 follow before the socket closes.
                // The download ends short and must count as failed.
                connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\npartial".getBytes(StandardCharsets.US_ASCII));
            }
            host.runUntil(() -> failed.get() == 1, 10000);
        }
        assertFalse(cut.exists());

        // more missing assets than the client keeps connections for, then one that is there
        for (int i = 0; i < 101; i++) {
            fetch(storage, host.server.baseUrl() + "/assets/missing.png", new File(storage.baseDir(), "missing"), done, failed);
        }
        host.runUntil(() -> failed.get() == 102, 30000);
        fetch(storage, host.server.baseUrl() + "/assets/logo.png", new File(storage.baseDir(), "logo"), done, failed);
        host.runUntil(() -> done.get() == 1, 10000);
    }

    @Test
    public void theBridgesDelegateBecomesReady() {
        host.start();
        // host.start() comes first because the Bridge is built on the running service instance.
        Delegate delegate = new Bridge(PelmeVexService.instance).getDelegate();
        delegate.ready();
        assertTrue(delegate.isReady());
    }
}
