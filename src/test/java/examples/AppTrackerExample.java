package examples;

import android.app.Application;
import android.content.Intent;

import com.apptracker.android.Await;
import com.apptracker.android.LocalServer;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.nativead.ATNativeAd;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.nativead.ATNativeListener;
import com.apptracker.android.track.AppTracker;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's part for the tracker SDK: it sets a key and syncs, asks for an ad to cache and for native ads, and
 * builds a native ad from JSON whose trackers go to a local server on 127.0.0.1. It prints each callback.
 * The SDK's server addresses are hidden strings, so its own requests end in the failure callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTrackerExample {

    private final AtomicInteger callbacks = new AtomicInteger();

    private void print(String line) {
        System.out.println("[app] " + line);
        callbacks.incrementAndGet();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        AppTracker.setApiKey("example-key");
        AppTracker.sync(app);
        Await.until(() -> ShadowLog.getLogsForTag("AppTracker").size() > 0);
        System.out.println("[sdk] sync: " + ShadowLog.getLogsForTag("AppTracker").get(0).msg);

        AppTracker.setModuleListener(new AppModuleListener() {
            public void onModuleCached(String placement) { print("onModuleCached " + placement); }
            public void onModuleLoaded(String placement) { print("onModuleLoaded " + placement); }
            public void onModuleClicked(String placement) { print("onModuleClicked " + placement); }
            public void onModuleClosed(String placement) { print("onModuleClosed " + placement); }
            public void onModuleFailed(String placement, String error, boolean cached) {
                print("onModuleFailed " + placement + " error='" + error + "' cached=" + cached);
            }
            public void onMediaFinished(boolean success) { print("onMediaFinished " + success); }
        });
        AppTracker.loadModuleToCache(app, "inapp", null, false);
        Await.until(() -> callbacks.get() == 1);

        ATNativeListener nativeListener = new ATNativeListener() {
            public void onAdsLoaded(ATNativeAdCollection ads) { print("onAdsLoaded " + ads.getAds().size()); }
            public void onAdsFailed(String error) { print("onAdsFailed " + error); }
            public void onAdClicked(ATNativeAd ad) { print("onAdClicked " + ad.getTitle()); }
        };
        AppTracker.setNativeListener(nativeListener);
        ATNativeAd.loadAds(app, nativeListener, new ATNativeAdOptions());
        Await.until(() -> callbacks.get() == 2);

        try (LocalServer server = new LocalServer(new byte[0])) {
            ATNativeAd ad = new ATNativeAd(new JSONObject().put("textTitle", "Space Game")
                    .put("textCallToAction", "Install").put("mediaType", "Video")
                    .put("video", new JSONObject().put("mediaProgress50Urls", new JSONArray().put(server.url("/progress50"))))
                    .put("impressionUrls", new JSONArray().put(server.url("/impression")))
                    .put("clickTrackingUrls", new JSONArray().put(server.url("/click")))
                    .put("clickUrl", server.url("/store")));
            System.out.println("[app] native ad: " + ad.getTitle() + " / " + ad.getCallToAction());
            ad.doImpression();
            System.out.println("[server] GET " + server.next());
            ad.doTrackEvent(ATNativeAd.ATNativeAdTrackProgress50);
            System.out.println("[server] GET " + server.next());
            ad.doClick(app);
            System.out.println("[server] GET " + server.next());
            Intent opened = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
            System.out.println("[app] click opened: " + (opened == null ? "nothing" : opened.getData()));
        }
    }
}
