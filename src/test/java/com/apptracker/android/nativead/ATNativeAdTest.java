/*
 * Robolectric tests of native ads. One test loads ads through ATNativeAd.loadAds with only an API
 * key set and waits for the failure callback. The other builds an ATNativeAd straight from JSON
 * and checks which tracker paths reach a LocalServer and which callbacks reach the listener,
 * recorded as strings.
 */
package com.apptracker.android.nativead;

import static org.junit.Assert.assertEquals;

import android.app.Application;


import com.apptracker.android.Await;
import com.apptracker.android.LocalServer;
import com.apptracker.android.track.AppTracker;

import java.util.ArrayList;
import java.util.List;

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
    /**
     * Each callback is recorded as a short line; the title identifies which ad was clicked.
     */
    private final ATNativeListener listener = new ATNativeListener() {
        public void onAdsLoaded(ATNativeAdCollection ads) { calls.add("loaded " + ads.getAds().size()); }
        public void onAdsFailed(String error) { calls.add("failed " + error); }
        public void onAdClicked(ATNativeAd ad) { calls.add("clicked " + ad.getTitle()); }
    };

    @Test
    public void loadAdsFailsWhileTheServerIsHidden() throws Exception {
        // The API key is set on AppTracker before the load is requested.
        AppTracker.setApiKey("app-key");
        ATNativeAd.loadAds(app, listener, new ATNativeAdOptions());

        Await.until(() -> !calls.isEmpty());
        // The failure carries the text "network unavailable".
        assertEquals("[failed network unavailable]", calls.toString());
    }

    @Test
    public void adFromJsonSendsItsTrackers() throws Exception {
        try (LocalServer server = new LocalServer(new byte[0])) {
            // With an empty path, base is the server's root, so each tracker below arrives as its
            // own path.
            String base = server.url("");
            ATNativeAd ad = new ATNativeAd(new JSONObject().put("textTitle", "Game").put("mediaType", "Video")
                    .put("video", new JSONObject().put("mediaStartUrls", new JSONArray().put(base + "/start")))
                    .put("impressionUrls", new JSONArray().put(base + "/impression"))
                    .put("clickTrackingUrls", new JSONArray().put(base + "/click"))
                    .put("clickUrl", base + "/store"));
            // The click callback goes to the listener registered on AppTracker, not to one given
            // to the ad.
            AppTracker.setNativeListener(listener);

            ad.doImpression();
            assertEquals("/impression", server.next());
            // A second impression sends nothing: the next request read is /start, so impressions
            // are tracked once.
            ad.doImpression();
            ad.doTrackEvent(ATNativeAd.ATNativeAdTrackStart);
            assertEquals("/start", server.next());
            // A click sends the click tracker and reports the ad's title, taken from textTitle.
            ad.doClick(app);
            assertEquals("/click", server.next());
            assertEquals("[clicked Game]", calls.toString());
        }
    }
}
