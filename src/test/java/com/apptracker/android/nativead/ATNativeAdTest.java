package com.apptracker.android.nativead;

import static org.junit.Assert.assertEquals;

import android.app.Application;


import com.apptracker.android.Await;
import com.apptracker.android.track.AppTracker;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ATNativeAdTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private final ATNativeListener listener = new ATNativeListener() {
        public void onAdsLoaded(ATNativeAdCollection ads) { calls.add("loaded " + ads.getAds().size()); }
        public void onAdsFailed(String error) { calls.add("failed " + error); }
        public void onAdClicked(ATNativeAd ad) { calls.add("clicked " + ad.getTitle()); }
    };

    @Test
    public void loadAdsFailsWhileTheServerIsHidden() throws Exception {
        AppTracker.setApiKey("app-key");
        ATNativeAd.loadAds(app, listener, new ATNativeAdOptions());

        Await.until(() -> !calls.isEmpty());
        assertEquals("[failed network unavailable]", calls.toString());
    }

    @Test
    public void adFromJsonSendsItsTrackers() throws Exception {
        LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ATNativeAd ad = new ATNativeAd(new JSONObject().put("textTitle", "Game").put("mediaType", "Video")
                    .put("video", new JSONObject().put("mediaStartUrls", new JSONArray().put(base + "/start")))
                    .put("impressionUrls", new JSONArray().put(base + "/impression"))
                    .put("clickTrackingUrls", new JSONArray().put(base + "/click"))
                    .put("clickUrl", base + "/store"));
            AppTracker.setNativeListener(listener);

            ad.doImpression();
            assertEquals("/impression", requests.poll(10, TimeUnit.SECONDS));
            ad.doImpression();
            ad.doTrackEvent(ATNativeAd.ATNativeAdTrackStart);
            assertEquals("/start", requests.poll(10, TimeUnit.SECONDS));
            ad.doClick(app);
            assertEquals("/click", requests.poll(10, TimeUnit.SECONDS));
            assertEquals("[clicked Game]", calls.toString());
        } finally {
            server.stop(0);
        }
    }
}
