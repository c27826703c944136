/*
 * Exercises the tracker layer from several sides. It checks manifest trackers firing on engine and
 * ad events, targeting answers, and metric URLs stored offline being sent. It covers Macros
 * filling placeholders in tracker URLs and headers, and the do-not-track flag. It also covers the
 * Dispatcher and TrackerManager threads, a tracker closing its connection, and UserProfile's ad
 * records during a post. Most assertions read the test server's request log, where each entry is
 * the request line followed by its status. Static state such as the opt-out flag, NUMBER_OF_CORES
 * and global macros is changed for a test and put back in finally blocks or at its end.
 */
package com.pelmevex.android.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.webkit.WebView;

import com.pelmevex.android.EngineHost;
import com.pelmevex.android.EngineTest;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.AppTrak;
import com.pelmevex.android.service.impl.UserProfile;
import com.pelmevex.android.workflow.AdLoadRequestEvent;
import com.pelmevex.android.workflow.AdState;
import com.pelmevex.android.workflow.VastAdState;
import com.sun.net.httpserver.Headers;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class TrackerTest extends EngineTest {

    @Test
    public void trackersFireOnTheirEventsTargetingAnswersAndStoredMetricsAreSent() throws Exception {
        host.useManifest("video-app.json");
        JSONObject manifest = new JSONObject(host.read(EngineHost.APP + ".json"));
        // Turning offlineMetrics on lets the URL stored in OfflineMetrics before start be sent
        // once the engine runs.
        host.write(EngineHost.APP + ".json", manifest.put("offlineMetrics", true).toString());
        OfflineMetrics.getInstance(host.app).addMetricURLToDB(host.server.baseUrl() + "/track.txt?metric=stored");
        host.start();
        // Tail shared by the engine events: any zone, empty crid, any numeric r, status 200.
        String app = "&zone=[^&]*&app=demo-app&os=Android&crid=&r=[0-9]+ 200";
        host.waitForRequestMatching("GET /track\\.txt\\?event=OnInit&value=" + app);
        host.waitForRequestMatching("GET /track\\.txt\\?event=OnManifestLoaded&value=ext" + app);
        host.waitForRequestMatching("GET /track\\.txt\\?event=OnStarted&value=" + app);
        Headers headers = host.server.headers("GET /track.txt?event=OnInit&");
        // The manifest tracker's headers arrive with tracker type, event name and app filled in.
        assertEquals("apptrak OnInit demo-app sample", headers.getFirst("X-Tracker") + " " + headers.getFirst("X-Event")
                + " " + headers.getFirst("X-App") + " " + headers.getFirst("X-Source"));
        // Waits until the server's targeting answer has put "video-fans" under the "segment"
        // keyword.
        host.runUntil(() -> "video-fans".equals(PelmeVexService.getAdditionalTargetingKeywords().get("segment")), 10000);
        host.waitForRequestMatching("GET /track\\.txt\\?metric=stored 200");

        host.load("video");
        host.waitForRequestMatching("GET /track\\.txt\\?event=OnAdRequested&value=&zone=video&.*");
        // Unlike the engine events, OnAdReady carries the ad type "vast" as its value and crid 0.
        host.waitForRequestMatching("GET /track\\.txt\\?event=OnAdReady&value=vast&zone=video&app=demo-app&os=Android&crid=0&r=[0-9]+ 200");

        WebView page = host.show("video").get().getWebView();
        // Feeding the close URL to the page's WebViewClient closes the ad, which must fire
        // OnAdClosed.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mbrix://close");
        host.waitForRequestMatching("GET /track\\.txt\\?event=OnAdClosed&value=vast&zone=video&.*");
    }

    @Test
    public void macrosAreFilledInTrackerUrlsAndHeaders() throws Exception {
        Macros macros = Macros.getInstance();
        // Global values are set so the two posts can show where each placeholder's value comes
        // from.
        macros.macros.put("%ZONE%", "global zone");
        macros.macros.put("%CRID%", "global-crid");
        macros.macros.remove("%ORDID%");
        Map<String, String> header = new HashMap<>();
        header.put("X-Type", "%TRACKER_TYPE%");
        header.put("X-Event", "%EVENT_NAME%");
        header.put("X-Crid", "%CRID%");
        header.put("X-Order", "%ORDID%");
        header.put("X-Unknown", "%NOPE%");
        header.put("X-Plain", "plain");
        Tracker tracker = new Tracker("probe", host.server.baseUrl() + "/track.txt?t=%TRACKER_TYPE%&e=%EVENT_NAME%&v=%VALUE%"
                + "&z=%ZONE%&c=%CRID%&o=%ORDID%&d=%VIDEO_DURATION%&u=%DFP_URL%", header, false);
        AdState state = new VastAdState(new AdLoadRequestEvent("zone a", new HashMap<>()));
        state.setCreativeId("c 1");
        state.setOrderId("o/1");
        state.setLocalUrl("http://ads/x?y=1");
        macros.addStateforZone(state);

        // With a state, the URL gets the state's zone "zone a" as zone+a, creative id "c 1" as
        // c+1, order id "o/1" as o%2F1, and the fully encoded local URL. Without one, the zone
        // comes from the global "global zone", crid and order are empty, and an unset duration
        // gives an empty value in both posts.
        tracker.postEvent("OnAdReady", "vast", macros, state);
        tracker.postEvent("OnInit", "", macros, null);
        macros.macros.remove("%CRID%");
        macros.macros.remove("%ZONE%");

        List<String> sent = host.server.requests();
        assertEquals("[GET /track.txt?t=probe&e=OnAdReady&v=vast&z=zone+a&c=c+1&o=o%2F1&d=&u=http%3A%2F%2Fads%2Fx%3Fy%3D1 200, "
                + "GET /track.txt?t=probe&e=OnInit&v=&z=global+zone&c=&o=&d=&u= 200]", sent.toString());
        Headers headers = host.server.headers("GET /track.txt?t=probe&e=OnAdReady");
        // Headers follow other rules than the URL. X-Crid takes the global value while X-Order
        // takes the state's order id unencoded, and a header whose placeholder is unknown is not
        // sent.
        assertEquals("probe OnAdReady global-crid o/1 plain", headers.getFirst("X-Type") + " " + headers.getFirst("X-Event")
                + " " + headers.getFirst("X-Crid") + " " + headers.getFirst("X-Order") + " " + headers.getFirst("X-Plain"));
        assertNull(headers.getFirst("X-Unknown"));
        // elsewhere a set value wins, a static field comes from the engine and an unknown placeholder stays
        macros.macros.put("%ZONE%", "welcome");
        assertEquals("welcome/Android/1.8.2/%UNKNOWN%", macros.findAndReplace("%ZONE%/%OS%/%SDK_VERSION%/%UNKNOWN%"));
        macros.macros.remove("%ZONE%");
    }

    @Test
    public void doNotTrackStopsOnlyTheTrackersThatAskForIt() throws Exception {
        // Reflection sets the static opt-out flag directly, and finally clears it so later tests
        // are unaffected.
        Field optOut = PelmeVexService.class.getDeclaredField("advertisingOptOutEnabled");
        optOut.setAccessible(true);
        Tracker careful = new Tracker("careful", host.server.baseUrl() + "/track.txt?t=%TRACKER_TYPE%&v=%VALUE%", null, true);
        Tracker plain = new Tracker("plain", host.server.baseUrl() + "/track.txt?t=%TRACKER_TYPE%&v=%VALUE%", null, false);
        optOut.set(null, true);
        try {
            careful.postEvent("OnInit", "out", Macros.getInstance(), null);
            plain.postEvent("OnInit", "out", Macros.getInstance(), null);
        } finally {
            optOut.set(null, false);
        }
        careful.postEvent("OnInit", "in", Macros.getInstance(), null);
        // While opted out only the plain tracker sends. The careful one, built with true as its
        // last argument, sends only after the flag is cleared.
        assertEquals("[GET /track.txt?t=plain&v=out 200, GET /track.txt?t=careful&v=in 200]",
                host.server.requests().stream().collect(Collectors.toList()).toString());
    }

    @Test
    public void eventsArePostedRightAfterStartAndOnDevicesWithManyCores() throws Exception {
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.start();
        CountDownLatch ran = new CountDownLatch(1);
        // A task posted right after start() must still run within five seconds.
        dispatcher.postEvent(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        int cores = ReflectionHelpers.getStaticField(TrackerManager.class, "NUMBER_OF_CORES");
        // A manager constructed while NUMBER_OF_CORES reads 16 must still deliver the event.
        // finally restores the real count.
        ReflectionHelpers.setStaticField(TrackerManager.class, "NUMBER_OF_CORES", 16);
        try {
            TrackerManager manager = new TrackerManager();
            manager.add(TrackerManager.OnInit, new Tracker("probe", host.server.baseUrl() + "/track.txt?e=%EVENT_NAME%", null, false));
            manager.postEvent(TrackerManager.OnInit, "", null);
            host.waitForRequest("GET /track.txt?e=OnInit 200");
        } finally {
            ReflectionHelpers.setStaticField(TrackerManager.class, "NUMBER_OF_CORES", cores);
        }
    }

    @Test
    public void aTrackerClosesItsConnectionAfterTheAnswer() throws Exception {
        try (ServerSocket endpoint = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The tracker posts from its own thread, since the test thread has to accept and
            // answer on the raw socket.
            new Thread(() -> {
                try {
                    new Tracker("probe", "http://127.0.0.1:" + endpoint.getLocalPort() + "/t?e=%EVENT_NAME%", null, false)
                            .postEvent("OnInit", "", Macros.getInstance(), null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            try (Socket connection = endpoint.accept()) {
                // The timeout turns a connection left open into a failed read instead of a hang.
                connection.setSoTimeout(5000);
                InputStream in = connection.getInputStream();
                String request = "";
                // Reads byte by byte until the blank line that ends the request headers.
                for (int b; !request.endsWith("\r\n\r\n") && (b = in.read()) != -1; ) {
                    request += (char) b;
                }
                assertTrue(request, request.startsWith("GET /t?e=OnInit "));
                connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
                assertEquals(-1, in.read()); // the tracker hangs up rather than keeping the connection open
            }
        }
    }

    @Test
    public void adRecordsAddedWhileTheProfileIsPostedStayForTheNextPost() throws Exception {
        host.start();
        UserProfile profile = new UserProfile(host.app);
        profile.removeAllAdRecords();
        profile.addRecordForAd("welcome", "o1", "l1", "c1");
        // Calling a static AppTrak method initialises the class, and the test then waits for its
        // dispatcher Handler to exist.
        AppTrak.URLEncode("");
        host.runUntil(() -> ReflectionHelpers.getStaticField(AppTrak.class, "dispatcher") != null, 5000);
        Handler dispatcher = ReflectionHelpers.getStaticField(AppTrak.class, "dispatcher");
        CountDownLatch posting = new CountDownLatch(1);
        // Parking a task on the dispatcher until the latch opens keeps the next post from
        // finishing before the second record is added.
        dispatcher.post(() -> {
            try {
                posting.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        int posts = profile.postCount();
        profile.securePost("https://127.0.0.1:1/profile", profile.userProfile());
        profile.addRecordForAd("video", "o2", "l2", "c2");
        posting.countDown();
        host.runUntil(() -> profile.postCount() == posts + 1, 10000);
        // After the post only the record added during it remains: welcome's record has been taken
        // out and video's stays for the next post.
        assertEquals(1, profile.adRecords().length());
        assertEquals("video", profile.adRecords().getJSONObject(0).getString("zone"));
    }
}
