/*
 * Drives the tracker SDK under Robolectric as one test that moves stage by stage. Each stage waits
 * for the shared callback counter to reach a set total, or reads the local server's next recorded
 * request, before it goes on. The print helper both logs a callback and bumps that counter. The
 * show helper turns ad JSON into an AppAd, hands it to a controller and builds the screen from the
 * intent the controller started. The test then finds views in that screen's window and drives its
 * web view client and JavaScript bridge by hand.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;

import com.apptracker.android.Await;
import com.apptracker.android.LocalServer;
import com.apptracker.android.Views;
import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.advert.AppVideoView;
import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.module.AppAd;
import com.apptracker.android.module.AppModuleActivity;
import com.apptracker.android.module.AppModuleCache;
import com.apptracker.android.module.AppModuleController;
import com.apptracker.android.module.AppModuleControllerBase;
import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.module.AppVideoModuleController;
import com.apptracker.android.nativead.ATNativeAd;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.nativead.ATNativeListener;
import com.apptracker.android.track.AppTracker;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's part for the tracker SDK: it sets a key and syncs, asks for an ad to cache and for native ads, and
 * builds a native ad from JSON whose trackers go to a local server on 127.0.0.1. Then it shows an HTML ad and
 * a video ad built from JSON on the SDK's screen and plays the page's part through the bridge (a log, a click,
 * a media command, close). It prints each callback and what the screen shows.
 * The SDK's server addresses are hidden strings, so its own requests end in the failure callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTrackerExample {

    /**
     * Counts the listener callbacks printed so far. The waits compare it with a running total, 1
     * after the cache request and 2 after the native load, so each stage waits for exactly one
     * more callback.
     */
    private final AtomicInteger callbacks = new AtomicInteger();

    /**
     * This is the only path into the counter. Lines printed straight to System.out, such as the
     * sync log or the server requests, do not count, so the awaited totals track listener calls
     * alone.
     */
    private void print(String line) {
        System.out.println("[app] " + line);
        callbacks.incrementAndGet();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        AppTracker.setApiKey("example-key");
        AppTracker.sync(app);
        // The sync finishes off the test thread, so the test polls until at least one line exists
        // under the AppTracker log tag. It then prints the first one, whatever the outcome was.
        Await.until(() -> ShadowLog.getLogsForTag("AppTracker").size() > 0);
        System.out.println("[sdk] sync: " + ShadowLog.getLogsForTag("AppTracker").get(0).msg);

        // One listener serves the cache request and both screens opened later through show, so
        // module callbacks from every stage feed the same counter.
        AppModuleListener moduleListener = new AppModuleListener() {
            public void onModuleCached(String placement) { print("onModuleCached " + placement); }
            public void onModuleLoaded(String placement) { print("onModuleLoaded " + placement); }
            public void onModuleClicked(String placement) { print("onModuleClicked " + placement); }
            public void onModuleClosed(String placement) { print("onModuleClosed " + placement); }
            public void onModuleFailed(String placement, String error, boolean cached) {
                print("onModuleFailed " + placement + " error='" + error + "' cached=" + cached);
            }
            public void onMediaFinished(boolean success) { print("onMediaFinished " + success); }
        };
        AppTracker.setModuleListener(moduleListener);
        // Asks the SDK's own server to cache the inapp placement. The wait below returns once the
        // counter reads 1, which is the first callback from this request.
        AppTracker.loadModuleToCache(app, "inapp", null, false);
        Await.until(() -> callbacks.get() == 1);

        ATNativeListener nativeListener = new ATNativeListener() {
            public void onAdsLoaded(ATNativeAdCollection ads) { print("onAdsLoaded " + ads.getAds().size()); }
            public void onAdsFailed(String error) { print("onAdsFailed " + error); }
            public void onAdClicked(ATNativeAd ad) { print("onAdClicked " + ad.getTitle()); }
        };
        AppTracker.setNativeListener(nativeListener);
        // The same listener is registered globally and passed to loadAds. The wait for a count of
        // 2 expects one callback from this load.
        ATNativeAd.loadAds(app, nativeListener, new ATNativeAdOptions());
        Await.until(() -> callbacks.get() == 2);

        // The server answers every request with an empty body. Each next() call yields a request
        // it received, so the tracker fired by each ad call is printed right after that call.
        try (LocalServer server = new LocalServer(new byte[0])) {
            // The native ad is built straight from JSON instead of the network. Each tracker list
            // holds one URL on the local server, so the impression, the 50% progress event and the
            // click each show up there as one request.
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
            // The click fires the click tracker. getNextStartedActivity then pops any intent
            // started on the application, or gives null if none was, so the line after shows
            // whether clickUrl was opened.
            ad.doClick(app);
            System.out.println("[server] GET " + server.next());
            Intent opened = shadowOf(app).getNextStartedActivity();
            System.out.println("[app] click opened: " + (opened == null ? "nothing" : opened.getData()));
        }

        // ads built from their JSON, shown the way the loader shows a cached ad; the page's part is played
        // through the bridge the screen's web view hands it
        AppModuleCache.init(app);
        // Runs AsyncTasks inline on the calling thread, so work the ad screens queue through them
        // is done before the next line rather than left on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (LocalServer server = new LocalServer(new byte[0])) {
            // The HTML ad's closeDelay of 2 pairs with the two-second idle below. Its impression,
            // click and close lists each hold one local URL, which accounts for the three requests
            // read after the screen closes.
            JSONObject html = new JSONObject().put("html", "<a href='http://127.0.0.1/store'>Play</a>")
                    .put("positionX", 0).put("positionY", 0).put("fullScreen", 1).put("closeDelay", 2)
                    .put("impressionUrls", new JSONArray().put(server.url("/impression")))
                    .put("clickTrackingUrls", new JSONArray().put(server.url("/click")))
                    .put("closeTrackingUrls", new JSONArray().put(server.url("/close")));
            AppModuleActivity screen = show(app, new AppModuleController(app, new AppModuleLoader()), moduleListener, html);
            // The screen's first AppWebView is the ad page. Calling onPageFinished by hand stands
            // in for the load finishing, since Robolectric loads no real page.
            AppWebView page = Views.find(screen.getWindow().getDecorView(), AppWebView.class).get(0);
            shadowOf(page).getWebViewClient().onPageFinished(page, "file:///");
            // Fetches the object the SDK registered under JS_INTERFACE, the same one page script
            // would call.
            AppJSInterface bridge = (AppJSInterface) shadowOf(page).getJavascriptInterface(AppWebView.JS_INTERFACE);
            bridge.log("page: hello");
            // Reads the newest line under the empty log tag, where the bridge's log call is
            // expected to land.
            System.out.println("[sdk] page log: " + ShadowLog.getLogsForTag("").get(ShadowLog.getLogsForTag("").size() - 1).msg);
            // Advances the main looper's clock by the two seconds set in closeDelay, so delayed
            // posts run. The count of ImageButtons printed next shows whether a close button has
            // appeared.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            System.out.println("[screen] close buttons after the 2 s delay: " + Views.find(screen.getWindow().getDecorView(), ImageButton.class).size());
            // Hands the store link to the client as if the page had followed it, then calls the
            // bridge's close. The idle runs whatever those posted before the three requests are
            // read.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1/store");
            bridge.close();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("[server] GET " + server.next() + ", " + server.next() + ", " + server.next());
            System.out.println("[screen] finishing: " + screen.isFinishing());

            // JSONObject.put returns the same object, so the video ad keeps every field of the
            // HTML ad (trackers, closeDelay, fullScreen). It adds a video object whose clip and
            // start and end trackers point at the local server.
            JSONObject video = html.put("video", new JSONObject().put("mediaUrl", server.url("/clip.mp4"))
                    .put("allowMediaNotifier", 1).put("overlayHtml", "<p>overlay</p>").put("endingHtml", "<p>Play again</p>")
                    .put("mediaStartUrls", new JSONArray().put(server.url("/start")))
                    .put("mediaEndUrls", new JSONArray().put(server.url("/end"))));
            screen = show(app, new AppVideoModuleController(app, new AppModuleLoader()), moduleListener, video);
            // On the video screen the first AppWebView holds the overlay. Its load is finished by
            // hand just as for the HTML page, and the player is the screen's AppVideoView.
            AppWebView overlay = Views.find(screen.getWindow().getDecorView(), AppWebView.class).get(0);
            shadowOf(overlay).getWebViewClient().onPageFinished(overlay, "file:///");
            AppVideoView player = Views.find(screen.getWindow().getDecorView(), AppVideoView.class).get(0);
            System.out.println("[screen] video playing: " + player.isPlaying());
            // the media commands' names are hidden strings: the SDK matches none of them
            ((AppJSInterface) shadowOf(overlay).getJavascriptInterface(AppWebView.JS_INTERFACE)).controlMedia("pause");
            // Runs anything the media command posted to the main looper, so the playing state
            // printed next reflects the page's pause request.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("[screen] video playing after the page's \"pause\": " + player.isPlaying());
            // Fires the player's completion listener by hand, since the clip never plays here. The
            // ending HTML then sits in a second AppWebView, read at index 1.
            shadowOf(player).getOnCompletionListener().onCompletion(null);
            AppWebView ending = Views.find(screen.getWindow().getDecorView(), AppWebView.class).get(1);
            System.out.println("[screen] end screen: " + shadowOf(ending).getLastLoadDataWithBaseURL().data);
            ((AppJSInterface) shadowOf(ending).getJavascriptInterface(AppWebView.JS_INTERFACE)).close();
            shadowOf(Looper.getMainLooper()).idle();
            // Four requests are read once the video screen closes.
            System.out.println("[server] GET " + server.next() + ", " + server.next() + ", " + server.next() + ", " + server.next());
        }
    }

    /**
     * Builds an AppAd from the JSON, fixes its size at 300 by 200, attaches the listener and asks
     * the controller to load the inapp placement. The controller is expected to start an activity;
     * its intent is popped from the application's shadow and used to build AppModuleActivity
     * through create, start and resume. The caller gets that activity back to search its window's
     * views.
     */
    private AppModuleActivity show(Application app, AppModuleControllerBase controller, AppModuleListener listener,
            JSONObject json) {
        AppAd ad = AppAd.createWithJsonData(json);
        ad.setWidth(300);
        ad.setHeight(200);
        controller.setListener(listener);
        controller.loadingModule(app, "inapp", ad);
        Intent started = shadowOf(app).getNextStartedActivity();
        AppModuleActivity screen = Robolectric.buildActivity(AppModuleActivity.class, started).setup().get();
        System.out.println("[app] screen opened: " + screen.getClass().getSimpleName() + " for "
                + (ad.isVideo() ? "a video" : "an HTML") + " ad");
        return screen;
    }
}
