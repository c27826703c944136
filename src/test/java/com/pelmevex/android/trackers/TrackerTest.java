package com.pelmevex.android.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.pelmevex.android.EngineHost;
import com.pelmevex.android.EngineTest;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.workflow.AdLoadRequestEvent;
import com.pelmevex.android.workflow.AdState;
import com.pelmevex.android.workflow.VastAdState;
import com.sun.net.httpserver.Headers;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TrackerTest extends EngineTest {

    @Test
    public void trackersFireOnTheirEventsTargetingAnswersAndStoredMetricsAreSent() throws Exception {
        host.useManifest("video-app.json");
        JSONObject manifest = new JSONObject(host.read(EngineHost.APP + ".json"));
        host.write(EngineHost.APP + ".json", manifest.put("offlineMetrics", true).toString());
        OfflineMetrics.getInstance(host.app).addMetricURLToDB(host.server.baseUrl() + "/track.txt?metric=stored");
        host.start();
        String app = "&zone=[^&]*&app=demo-app&os=Android&crid=&r=[0-9]+ 200";
        host.waitForRequestMatching("GET /track\\.txt\\?event=OnInit&value=" + app);
        host.waitForRequestMatching("GET /track\\.txt\\?event=OnManifestLoaded&value=ext" + app);
        host.waitForRequestMatching("GET /track\\.txt\\?event=OnStarted&value=" + app);
        Headers headers = host.server.headers("GET /track.txt?event=OnInit&");
        assertEquals("apptrak OnInit demo-app sample", headers.getFirst("X-Tracker") + " " + headers.getFirst("X-Event")
                + " " + headers.getFirst("X-App") + " " + headers.getFirst("X-Source"));
        host.runUntil(() -> "video-fans".equals(PelmeVexService.getAdditionalTargetingKeywords().get("segment")), 10000);
        host.waitForRequestMatching("GET /track\\.txt\\?metric=stored 200");

        host.load("video");
        host.waitForRequestMatching("GET /track\\.txt\\?event=OnAdRequested&value=&zone=video&.*");
        host.waitForRequestMatching("GET /track\\.txt\\?event=OnAdReady&value=vast&zone=video&app=demo-app&os=Android&crid=0&r=[0-9]+ 200");

        WebView page = host.show("video").get().getWebView();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mbrix://close");
        host.waitForRequestMatching("GET /track\\.txt\\?event=OnAdClosed&value=vast&zone=video&.*");
    }

    @Test
    public void macrosAreFilledInTrackerUrlsAndHeaders() throws Exception {
        Macros macros = Macros.getInstance();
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

        tracker.postEvent("OnAdReady", "vast", macros, state);
        tracker.postEvent("OnInit", "", macros, null);
        macros.macros.remove("%CRID%");
        macros.macros.remove("%ZONE%");

        List<String> sent = host.server.requests();
        assertEquals("[GET /track.txt?t=probe&e=OnAdReady&v=vast&z=zone+a&c=c+1&o=o%2F1&d=&u=http%3A%2F%2Fads%2Fx%3Fy%3D1 200, "
                + "GET /track.txt?t=probe&e=OnInit&v=&z=global+zone&c=&o=&d=&u= 200]", sent.toString());
        Headers headers = host.server.headers("GET /track.txt?t=probe&e=OnAdReady");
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
        assertEquals("[GET /track.txt?t=plain&v=out 200, GET /track.txt?t=careful&v=in 200]",
                host.server.requests().stream().collect(Collectors.toList()).toString());
    }
}
