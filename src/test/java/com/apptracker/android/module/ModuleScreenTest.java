/*
 * Robolectric tests of the ad screen. Each test builds an AppAd from JSON and hands it to an
 * AppModuleController or AppVideoModuleController through show, which lets the controller ask for
 * AppModuleActivity and then builds that activity from the started Intent. Tests then drive the
 * page's WebViewClient, its JavaScript bridge, the shadow VideoView and the main looper by hand.
 * Three outputs are checked: the callbacks recorded in calls, the tracker paths read from the
 * LocalServer in arrival order, and the views found in the window. Every tracker URL points at the
 * per-test server, so a request appears there as its bare path.
 */
package com.apptracker.android.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.apptracker.android.LocalServer;
import com.apptracker.android.Views;
import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.advert.AppVideoView;
import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.track.AppTrackerService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

/** The ad screen: an HTML or video ad built from its JSON, shown the way the loader shows it. */
@RunWith(RobolectricTestRunner.class)
public class ModuleScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ModuleCalls calls = new ModuleCalls();
    private final AppModuleListener listener = calls;
    /**
     * The server is replaced before each test and closed after it, so a test never sees requests
     * left over from another.
     */
    private LocalServer server;
    /**
     * show sets this field, so onScreen always searches the screen shown most recently.
     */
    private ActivityController<AppModuleActivity> screen;

    @Before
    public void start() throws Exception {
        AppModuleCache.init(app);
        // The tests only read request paths, so an empty response body is enough.
        server = new LocalServer(new byte[0]);
        // trackers are sent in order, each before the call that sends it returns
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * This is a one-element list, so each tracker list sends a single request, seen as its path on
     * the server.
     */
    private JSONArray urls(String path) {
        return new JSONArray().put(server.url(path));
    }

    /**
     * The three tracker lists map to /close, /click and /impression. The first test shows
     * closeDelay in seconds: with 3, the button appears between 2.9 s and 3.5 s after the screen
     * opens.
     */
    private JSONObject htmlAd(int closeDelay) throws Exception {
        return new JSONObject().put("html", "<p>ad</p>").put("positionX", 0).put("positionY", 0)
                .put("closeTrackingUrls", urls("/close")).put("clickTrackingUrls", urls("/click"))
                .put("impressionUrls", urls("/impression")).put("fullScreen", 1).put("closeDelay", closeDelay);
    }

    // shows the ad as the loader does, then lets the system start the screen it asked for
    private AppModuleActivity show(AppModuleControllerBase controller, AppAd ad) {
        // The listener must be set before loadingModule, or the loaded callback would not be
        // recorded in calls.
        controller.setListener(listener);
        controller.loadingModule(app, "inapp", ad);
        // Robolectric records the activity start instead of running it. The test takes that Intent
        // and checks that it names AppModuleActivity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppModuleActivity.class.getName(), started.getComponent().getClassName());
        // setup runs the activity through create, start, resume and its first layout, as a real
        // start would.
        screen = Robolectric.buildActivity(AppModuleActivity.class, started).setup();
        return screen.get();
    }

    private AppModuleActivity showHtml(JSONObject json) {
        AppAd ad = AppAd.createWithJsonData(json);
        // 300 by 200 is the ad's own size; layoutFollowsTheOrientation shows how it is placed on
        // screen.
        ad.setWidth(300);
        ad.setHeight(200);
        return show(new AppModuleController(app, new AppModuleLoader()), ad);
    }

    private <T extends View> List<T> onScreen(Class<T> type) {
        // The search starts at the decor view, so it finds views anywhere in the window, in
        // drawing order. That is why index 0 is the first page added.
        return Views.find(screen.get().getWindow().getDecorView(), type);
    }

    private static void pageFinished(AppWebView page) {
        // A page load is simulated as start then finish. The screen reacts to the finish with the
        // loaded callback and the impression request.
        shadowOf(page).getWebViewClient().onPageStarted(page, "file:///", null);
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///");
    }

    private List<String> requests(int count) throws Exception {
        List<String> paths = new ArrayList<>();
        // Each server.next() returns the next request path in arrival order, so the list preserves
        // order.
        for (int i = 0; i < count; i++) paths.add(server.next());
        return paths;
    }

    private AppAd videoAd(JSONObject video) throws Exception {
        // Built on htmlAd(0), so the close button appears without delay. The video carries overlay
        // and ending pages.
        AppAd ad = AppAd.createWithJsonData(htmlAd(0).put("video", video.put("mediaUrl", server.url("/clip.mp4"))
                .put("mediaId", "clip").put("overlayHtml", "<p>overlay</p>").put("endingHtml", "<p>end</p>")));
        ad.setWidth(300);
        ad.setHeight(200);
        // The local path is set directly, so no download takes place and the player is given this
        // file.
        ad.setMediaLocalPath(app.getCacheDir() + "/clip.mp4");
        return ad;
    }

    private AppModuleActivity showVideo(JSONObject video) throws Exception {
        return show(new AppVideoModuleController(app, new AppModuleLoader()), videoAd(video));
    }

    // the overlay page loads and starts the video; the player reports it prepared, 10 s long
    private ShadowVideoView playing(AppVideoView video) {
        // The overlay page is the first web view. The video starts only after that page reports
        // that it finished loading.
        pageFinished(onScreen(AppWebView.class).get(0));
        ShadowVideoView player = shadowOf(video);
        player.setDuration(10000);
        player.getOnPreparedListener().onPrepared(null);
        return player;
    }

    @Test
    public void htmlAdShowsItsPageThenTheCloseButtonAfterTheDelay() throws Exception {
        // Taken before the ad is shown, so the idle durations below are measured from the moment
        // the screen opened.
        long opened = SystemClock.uptimeMillis();
        showHtml(htmlAd(3));

        AppWebView page = onScreen(AppWebView.class).get(0);
        assertEquals("<p>ad</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        pageFinished(page);
        // The loaded callback and the impression request come only after the page finishes, not
        // when the screen opens.
        assertEquals("[loaded inapp]", calls.toString());
        assertEquals("/impression", server.next());
        assertEquals(View.VISIBLE, page.getVisibility());

        // a spinner holds the close button's place until the delay has passed (the spinner's frames move the clock)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(opened + 2900 - SystemClock.uptimeMillis()));
        assertTrue(onScreen(ImageButton.class).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, onScreen(ImageButton.class).size());
    }

    @Test
    public void closeButtonWithoutDelayIsThereAtOnceAndClosesTheScreen() throws Exception {
        AppModuleActivity activity = showHtml(htmlAd(0));
        pageFinished(onScreen(AppWebView.class).get(0));
        // This consumes the impression request, so the next read must be the close tracker.
        server.next();

        List<ImageButton> buttons = onScreen(ImageButton.class);
        assertEquals(1, buttons.size());
        // The single ImageView present alongside the button is counted to show that one close
        // control is on screen at once.
        assertEquals(1, onScreen(ImageView.class).size());
        buttons.get(0).performClick();
        assertEquals("[loaded inapp, closed inapp]", calls.toString());
        assertEquals("/close", server.next());
        assertTrue(activity.isFinishing());
        // Closing removes the page from the window as well as finishing the activity.
        assertTrue(onScreen(AppWebView.class).isEmpty());
    }

    @Test
    public void pageClosesTheScreenThroughItsBridgeOrTheCloseKeyword() throws Exception {
        AppModuleActivity activity = showHtml(htmlAd(0));
        AppWebView page = onScreen(AppWebView.class).get(0);
        pageFinished(page);
        ((AppJSInterface) shadowOf(page).getJavascriptInterface(AppWebView.JS_INTERFACE)).close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded inapp, closed inapp]", calls.toString());
        assertTrue(activity.isFinishing());

        activity = showHtml(htmlAd(0));
        page = onScreen(AppWebView.class).get(0);
        pageFinished(page);
        // A URL ending in the close keyword is handled by the client, which returns true, and it
        // closes the screen at once with no looper idle.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://ads.invalid/afclose"));
        assertEquals("[loaded inapp, closed inapp, loaded inapp, closed inapp]", calls.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageCallsTheBridgeAndALinkClickIsTrackedThenOpened() throws Exception {
        // With displayOnComplete set, a finished page is not enough for the loaded callback; the
        // page must also report its resources through the bridge.
        AppModuleActivity activity = showHtml(htmlAd(0).put("displayOnComplete", 1)
                .put("marketplaceAppId", "com.example.game").put("appDetectedTrackingUrl", server.url("/installed")));
        AppWebView page = onScreen(AppWebView.class).get(0);
        AppJSInterface bridge = (AppJSInterface) shadowOf(page).getJavascriptInterface(AppWebView.JS_INTERFACE);

        // shown on complete: the page is loaded once it reports its resources loaded
        pageFinished(page);
        assertTrue(calls.isEmpty());
        // resourceLoaded(true) leads to the loaded callback and the impression once the main
        // looper idles; server.next below consumes that impression.
        bridge.resourceLoaded(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded inapp]", calls.toString());
        server.next();

        bridge.log("hello from the page");
        assertEquals("hello from the page", ShadowLog.getLogsForTag("").get(ShadowLog.getLogsForTag("").size() - 1).msg);
        bridge.loadUrl("http://127.0.0.1/next.html", "0");
        // The bridge loads the given URL into the same page.
        assertEquals("http://127.0.0.1/next.html", shadowOf(page).getLastLoadedUrl());
        // controlMedia on an HTML ad adds no callback and no request, as the checks below show.
        bridge.controlMedia("pause");

        // A link the client takes over gives the clicked callback and the /click tracker. With a
        // marketplaceAppId present, it also starts AppTrackerService.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1/store"));
        assertEquals("[loaded inapp, clicked inapp]", calls.toString());
        assertEquals("/click", server.next());
        assertEquals(AppTrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the link opens 15 s later, and the screen closes without a closed callback
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(activity.isFinishing());
        assertEquals("http://127.0.0.1/store", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("[loaded inapp, clicked inapp]", calls.toString());
        assertEquals("/close", server.next());
    }

    @Test
    public void htmlAdWithoutTrackerListsTakesAClickAndCloses() throws Exception {
        AppAd ad = AppAd.createWithJsonData(htmlAd(0));
        ad.setWidth(300);
        ad.setHeight(200);
        // With both tracker lists null, the click and the close must still work; no tracker
        // requests are checked.
        ad.setClickTrackingUrls(null);
        ad.setCloseTrackingUrls(null);
        AppModuleActivity activity = show(new AppModuleController(app, new AppModuleLoader()), ad);
        AppWebView page = onScreen(AppWebView.class).get(0);
        pageFinished(page);

        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1/store"));
        onScreen(ImageButton.class).get(0).performClick();
        assertEquals("[loaded inapp, clicked inapp, closed inapp]", calls.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingWithoutAScreenWhileAutoCachingTellsTheListener() {
        // Auto-caching is a static switch on AppTracker, so the finally block turns it off again
        // for the other tests.
        AppTracker.enableAutoCache(true);
        try {
            // onClosed is called with no activity ever shown, and the listener still receives the
            // closed callback.
            new AppModuleController(app, new AppModuleLoader()).onClosed(listener, "inapp");
        } finally {
            AppTracker.enableAutoCache(false);
        }
        assertEquals("[closed inapp]", calls.toString());
    }

    @Test
    public void layoutParamsKeepTheirMargins() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                new AppModuleController(app, new AppModuleLoader()).createLayoutParams(300, 200, 10, 20);
        // The four arguments become width, height, left margin and top margin, in that order.
        assertEquals("300x200 at 10,20", params.width + "x" + params.height + " at " + params.leftMargin + "," + params.topMargin);
    }

    @Test
    public void layoutFollowsTheOrientation() throws Exception {
        showHtml(htmlAd(0));
        AppWebView page = onScreen(AppWebView.class).get(0);

        // a wide ad on a tall screen gets its sides swapped, centred
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) page.getLayoutParams();
        // The page in portrait is 200 by 300, with its sides swapped and centred. For example, a
        // 320 by 470 pixel screen gives margins of 60 and 85.
        int[] size = {app.getResources().getDisplayMetrics().widthPixels, app.getResources().getDisplayMetrics().heightPixels};
        assertEquals("200x300 at " + (size[0] - 200) / 2 + "," + (size[1] - 300) / 2,
                params.width + "x" + params.height + " at " + params.leftMargin + "," + params.topMargin);

        // The qualifier switches the device to landscape, and configurationChange delivers the new
        // configuration to the open screen.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange(app.getResources().getConfiguration());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, screen.get().getResources().getConfiguration().orientation);
        // The page found before the change is read again, so the new parameters are on that same
        // view. For example, on 470 by 320 the page is 300 by 200 at 85, 60.
        params = (ViewGroup.MarginLayoutParams) page.getLayoutParams();
        size = new int[]{app.getResources().getDisplayMetrics().widthPixels, app.getResources().getDisplayMetrics().heightPixels};
        assertEquals("300x200 at " + (size[0] - 300) / 2 + "," + (size[1] - 200) / 2,
                params.width + "x" + params.height + " at " + params.leftMargin + "," + params.topMargin);
    }

    @Test
    public void videoAdPlaysPausesResumesAndEndsOnItsEndScreen() throws Exception {
        // Each media event has its own tracker path, so the order of requests shows the order in
        // which events were sent.
        AppModuleActivity activity = showVideo(new JSONObject().put("allowMediaNotifier", 1)
                .put("mediaStartUrls", urls("/start")).put("mediaPauseUrls", urls("/pause"))
                .put("mediaResumeUrls", urls("/resume")).put("mediaEndUrls", urls("/end")));
        AppVideoView video = onScreen(AppVideoView.class).get(0);
        assertEquals(app.getCacheDir() + "/clip.mp4", shadowOf(video).getVideoPath());
        AppWebView overlay = onScreen(AppWebView.class).get(0);
        assertEquals("<p>overlay</p>", shadowOf(overlay).getLastLoadDataWithBaseURL().data);

        ShadowVideoView player = playing(video);
        assertEquals("[loaded inapp]", calls.toString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // Pausing and resuming the activity pauses and restarts the player, sending /pause and
        // then /resume.
        screen.pause();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        screen.resume();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // The impression comes first, then the start tracker, then the tracker for each lifecycle
        // step.
        assertEquals("[/impression, /start, /pause, /resume]", requests(4).toString());

        // the video ends: the end screen with its close button, the end tracker, the media callback
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
        AppWebView ending = onScreen(AppWebView.class).get(1);
        assertEquals("<p>end</p>", shadowOf(ending).getLastLoadDataWithBaseURL().data);
        assertEquals("/end", server.next());
        assertEquals("[loaded inapp, media true]", calls.toString());

        // The close button shown on the end screen closes the ad: /close, the closed callback, and
        // the activity finishing.
        onScreen(ImageButton.class).get(0).performClick();
        assertEquals("/close", server.next());
        assertEquals("[loaded inapp, media true, closed inapp]", calls.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoAdWithoutTrackerListsStillPlaysAndCloses() throws Exception {
        AppAd ad = videoAd(new JSONObject());
        // With every tracker list null, play, pause, resume, a link click, completion and close
        // must still run and record their callbacks.
        ad.setMediaStartUrls(null);
        ad.setMediaPauseUrls(null);
        ad.setMediaResumeUrls(null);
        ad.setClickTrackingUrls(null);
        ad.setCloseTrackingUrls(null);
        AppModuleActivity activity = show(new AppVideoModuleController(app, new AppModuleLoader()), ad);
        ShadowVideoView player = playing(onScreen(AppVideoView.class).get(0));
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        screen.pause();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        screen.resume();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        AppWebView overlay = onScreen(AppWebView.class).get(0);
        assertTrue(shadowOf(overlay).getWebViewClient().shouldOverrideUrlLoading(overlay, "http://127.0.0.1/store"));
        player.getOnCompletionListener().onCompletion(null);
        onScreen(ImageButton.class).get(0).performClick();
        assertEquals("[loaded inapp, clicked inapp, closed inapp]", calls.toString());
        assertTrue(activity.isFinishing());

        // replayed, then the invitation of an ad that has none is accepted: a click that closes the screen
        ad = videoAd(new JSONObject());
        ad.setMediaReplayUrls(null);
        ad.setMediaAcceptInvitationUrls(null);
        // The controller is kept in a variable so replay and acceptInvitation can be called on it
        // directly.
        AppVideoModuleController controller = new AppVideoModuleController(app, new AppModuleLoader());
        activity = show(controller, ad);
        playing(onScreen(AppVideoView.class).get(0));
        controller.replay();
        // Accepting the invitation records clicked and then closed and finishes the screen. calls
        // keeps the first screen's entries, so the string holds both runs.
        controller.acceptInvitation();
        assertEquals("[loaded inapp, clicked inapp, closed inapp, loaded inapp, clicked inapp, closed inapp]", calls.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoProgressTrackersFireOnceEachAtAQuarterHalfAndThreeQuarters() throws Exception {
        showVideo(new JSONObject().put("mediaProgress25Urls", urls("/25")).put("mediaProgress50Urls", urls("/50"))
                .put("mediaProgress75Urls", urls("/75")));
        AppVideoView video = onScreen(AppVideoView.class).get(0);
        playing(video);
        // This consumes the impression, so only progress trackers and markers remain.
        server.next();

        // after each position a marker request shows what the progress check sent by then
        for (int position : new int[]{2499, 2500, 4999, 5000, 7499, 7500, 9000}) {
            video.seekTo(position);
            // Half a second of main-looper time lets the periodic progress check see the new
            // position.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The marker goes through the same inline tracker path, so its place in the request
            // order shows what the check had sent by then.
            AppModuleControllerBase.trackUrl(server.url("/at" + position));
        }
        // /25 sits between /at2499 and /at2500, so it fires once the position reaches 2500 ms. No
        // tracker follows /at9000, so none fires twice.
        assertEquals("[/at2499, /25, /at2500, /at4999, /50, /at5000, /at7499, /75, /at7500, /at9000]",
                requests(10).toString());
    }
}
