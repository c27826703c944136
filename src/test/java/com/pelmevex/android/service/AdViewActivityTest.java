/*
 * Exercises the ad screen and the in-app browser screen with a live engine. It covers page command
 * URLs, scripts sent back to the page as javascript: URLs, orientation, video, click-outs, closing
 * and metrics. Before each test, setUpAds adds a JSON-form ad zone to the manifest, turns offline
 * metrics on, starts the engine and loads the welcome zone. Commands go straight to the screen's
 * WebViewClient. Replies are awaited by stepping the main looper until the last loaded URL
 * matches.
 */
package com.pelmevex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CalendarContract.Events;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.pelmevex.android.EngineHost;
import com.pelmevex.android.EngineTest;
import com.pelmevex.android.service.player.PelmeVexVideoView;
import com.pelmevex.android.trackers.MetricsSQLite;
import com.pelmevex.android.trackers.OfflineMetrics;
import com.pelmevex.android.trackers.TrackerManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;

public class AdViewActivityTest extends EngineTest {
    /**
     * The screen opened by the latest call to show; each call replaces it.
     */
    private ActivityController<AdViewActivity> ad;
    /**
     * The WebView of that screen, which open, call and awaitScript all act on.
     */
    private WebView page;

    @Before
    public void setUpAds() throws Exception {
        // the metrics store keeps the first context and the trackers the first tracker base that they are
        // given; each test starts them afresh, with offline metrics on
        ReflectionHelpers.setStaticField(OfflineMetrics.class, "instance", null);
        ReflectionHelpers.setStaticField(TrackerManager.class, "singleton", null);
        String manifest = EngineHost.APP + ".json";
        // The flag is inserted just before the "session" key, so the manifest stays valid JSON;
        // this works only while that key is present in the sample manifest.
        host.write(manifest, host.read(manifest).replace("\"session\":", "\"offlineMetrics\": true, \"session\":"));
        // an ad in the JSON form, whose page gets its payload
        host.write("ads/bridge.js", "var bridge = 1;");
        // The BRIDGE_SRC placeholder is where the page gets the bridge script's path; the first
        // test looks for its cached name.
        host.write("ads/template.html", "<html><script src=\"<!--BRIDGE_SRC-->\"></script></html>");
        // {{server}} is the manifest's placeholder for the server's base URL, as mapZone also
        // writes; creative ID 1001 is checked later in the payload script.
        host.write("ads/json.json", "{\"sdkType\":\"pelmevex\",\"payload\":{\"adsvrCreativeID\":\"1001\"},\"structure\":{\"type\":\"rally\"},"
                + "\"assets\":{\"sdkAndroidSrc\":\"{{server}}/ads/bridge.js\"},\"creative_tag\":\"{{server}}/ads/template.html\"}");
        // The zone is mapped before start, so the engine reads it along with the manifest.
        host.mapZone("json", "ads/json.json");
        host.start();
        // Welcome is loaded for every test; the json zone is loaded only by the tests that show
        // it.
        host.load("welcome");
    }

    private void show(String zone) {
        ad = host.show(zone);
        page = ad.get().getWebView();
    }

    /** Hands the screen's WebViewClient a URL that the page opens. */
    private boolean open(String url) {
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** Calls pelmevex.cls.method(args) as the script that ScriptManager emits does. */
    private void call(int id, String cls, String method, Object... args) throws Exception {
        // For example, call(2, "DelegateFuncs", "getSession") builds
        // {"id":2,"ns":"pelmevex","cls":"DelegateFuncs","m":"getSession","args":[]}; any reply
        // comes back as pelmevex._r(2,...).
        String json = "{\"id\":" + id + ",\"ns\":\"pelmevex\",\"cls\":\"" + cls + "\",\"m\":\"" + method
                + "\",\"args\":" + new org.json.JSONArray(Arrays.asList(args)) + "}";
        assertTrue(open("mbrix://command?cmd=" + URLEncoder.encode(json, "UTF-8")));
    }

    /** Runs the engine until the page has been sent a script that starts with prefix. */
    private void awaitScript(String prefix) throws InterruptedException {
        // Runs one task at a time rather than idling the looper, so each script is seen before a
        // later one replaces it as the last loaded URL.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            String url = shadowOf(page).getLastLoadedUrl();
            if (url != null && url.startsWith("javascript:" + prefix)) return;
            if (System.currentTimeMillis() > end) fail("page got no " + prefix + ", last " + url);
            // When the looper is idle, a short sleep lets background threads post more work to it.
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
        }
    }

    /** The screen finishes; the app comes back to the front and resumes the engine. */
    private void closeScreenAndResumeApp() {
        // The screen must already be finishing from close or back before its lifecycle is ended by
        // hand.
        assertTrue(ad.get().isFinishing());
        ad.pause().stop().destroy();
        host.events.clear();
        // Close callbacks reach the app after it resumes, so the wait for onAdClosed comes after
        // onResume.
        host.api().onResume(host.app);
        host.runUntil(() -> host.events.has("onAdClosed welcome"), 10000);
    }

    @Test
    public void showOpensTheScreenWithThePreparedPage() throws Exception {
        host.load("json");
        show("json");
        // The HTML that the screen passed to loadDataWithBaseURL.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The bridge script is referenced by its cached name, made from its path with slashes
        // turned into dots.
        assertTrue(html.contains(".ads.bridge.js"));
        // Robolectric loads no page, so onPageFinished is called by hand; it leads to the online,
        // volume and payload scripts, which are awaited in that order.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///");
        awaitScript("MBRIX.isOnline(true)");
        awaitScript("MBRIX.setVolume(");
        awaitScript("receivePayload({");
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("\"adsvrCreativeID\":\"1001\""));

        show("welcome");
        html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("mbrix://command?cmd=") && html.contains("Welcome to the demo app"));
    }

    /** Robolectric's WebView, keeping whether content debugging was switched on. */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Static, so a test can read the value after the screen sets it; the test resets it first.
         */
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void pageDebuggingIsOnOnlyInADebuggableApp() {
        DebuggingWebView.debugging = false;
        show("welcome");
        assertFalse(DebuggingWebView.debugging);
        // Setting the flag on the application info makes the next screen count the app as
        // debuggable; showing the json zone builds a fresh screen.
        host.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        host.load("json");
        show("json");
        assertTrue(DebuggingWebView.debugging);
    }

    @Test
    public void thePageGetsTheVolumeAsAShareOfTheStreamsMaximum() throws Exception {
        show("welcome");
        AudioManager audio = (AudioManager) ad.get().getSystemService(Context.AUDIO_SERVICE);
        // With a maximum of 25 and a volume of 25, the share is 25 / 25 = 1.0.
        shadowOf(audio).setStreamMaxVolume(25);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 25, 0);
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///");
        awaitScript("MBRIX.setVolume(1.0)");
    }

    @Test
    public void pageCommandsReachTheScreenAndTheEngine() throws Exception {
        show("welcome");
        call(1, "Logger", "Log", "hello");
        call(2, "DelegateFuncs", "getSession");
        awaitScript("pelmevex._r(2,{");
        // The session reply carries the app ID, demo-app.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("\"appid\":\"demo-app\""));

        call(3, "DelegateFuncs", "newPlayer", "file:///clip.mp4");
        // Moving the looper 500 ms on runs the delayed work from newPlayer before the video is
        // framed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        call(4, "VideoFuncs", "setFrame", 10, 20, 320, 180);
        call(5, "VideoFuncs", "play");
        shadowOf(Looper.getMainLooper()).idle();
        // The player view is the first child of the screen's layout.
        PelmeVexVideoView video = (PelmeVexVideoView) ad.get().getRelativeLayout().getChildAt(0);
        // setFrame takes x, y, width and height, so 320 becomes the width.
        assertEquals(320, video.getLayoutParams().width);
        assertTrue(video.isPlaying());
        call(6, "VideoFuncs", "currentPlaybackTime");
        // Just after play, the playback time is reported as 0.
        awaitScript("pelmevex._r(6,0");
        call(7, "VideoFuncs", "pause");
        awaitScript("onPlayerPlaybackStateDidChange()");
        call(8, "VideoFuncs", "stop");
        assertFalse(video.isPlaying());

        assertTrue(open("mbrix://landscape"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ad.get().getRequestedOrientation());
        assertTrue(open("mbrix://portrait"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ad.get().getRequestedOrientation());
        assertTrue(open("mbrix://sensor"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, ad.get().getRequestedOrientation());
        // Rotation is set before the configuration change, so onOrientationDidChange reports 90.
        shadowOf(((WindowManager) ad.get().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Configuration landscape = new Configuration(ad.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        ad.configurationChange(landscape);
        // The screen handles the change and stays open.
        assertFalse(ad.get().isFinishing());
        awaitScript("onOrientationDidChange(90, ");

        assertTrue(open("mbrix://videotop"));
        assertTrue(open("mbrix://webviewtop"));
        assertTrue(open("mbrix://optin"));
        assertTrue(open("mbrix://camera"));
        // After these URLs, the page is sent an 'error' rotation script.
        awaitScript("onShouldRotateToOrientation('error')");
        // An ordinary https URL is also handled by the client.
        assertTrue(open("https://elsewhere.example/"));

        call(9, "DelegateFuncs", "rewardConfirmation");
        // The reward confirmation is recorded on the zone's ad state.
        assertTrue(PelmeVexService.getByZone("welcome").hasRewardedConfirmation());
    }

    @Test
    public void commandArgumentsAreReadFromTheUrl() throws Exception {
        show("welcome");
        // Arguments follow underscores, so vibrate_250 vibrates for 250 ms.
        open("mbrix://vibrate_250");
        assertEquals(250, shadowOf((Vibrator) ad.get().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // Fields in order: start, end, title, description, location; spaces inside a field are
        // kept.
        open("mbrix://calendar_1000_2000_Launch_Bring friends_Main hall");
        ContentValues event = shadowOf(ad.get().getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(1000L, event.get(Events.DTSTART));
        assertEquals(2000L, event.get(Events.DTEND));
        assertEquals("Launch", event.get(Events.TITLE));
        assertEquals("Bring friends", event.get(Events.DESCRIPTION));
        assertEquals("Main hall", event.get(Events.EVENT_LOCATION));
        awaitScript("onOrientationWillChange()");

        // The url value keeps its own &b=2, and only the trailing local=false decides the target,
        // which here is an ACTION_VIEW intent to an outside browser.
        open("mbrix://open?url=https://shop.example/item?a=1&b=2&local=false");
        Intent browser = shadowOf(ad.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example/item?a=1&b=2", browser.getDataString());
        assertTrue(PelmeVexService.getByZone("welcome").isClicked());
    }

    @Test
    public void localClickOutOpensTheInAppBrowser() throws Exception {
        show("welcome");
        // local=true opens the in-app browser screen instead.
        open("mbrix://open?url=" + host.server.baseUrl() + "/landing.html&local=true");
        Intent intent = shadowOf(ad.get()).getNextStartedActivity();
        // The intent resolves to an activity the app declares.
        assertNotNull(intent.resolveActivityInfo(host.app.getPackageManager(), 0));
        ClickOutActivity screen = Robolectric.buildActivity(ClickOutActivity.class, intent).setup().get();
        LinearLayout layout = (LinearLayout) shadowOf(screen).getContentView();
        // The browser's WebView is at index 1 of its layout.
        WebView view = (WebView) layout.getChildAt(1);
        assertEquals(host.server.baseUrl() + "/landing.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(PelmeVexService.getByZone("welcome").isClicked());
        // a start without a title shows the page under an empty title
        intent.removeExtra("title");
        assertFalse(Robolectric.buildActivity(ClickOutActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void closeReportsClickRewardAndCloseOnTheAppsResume() throws Exception {
        show("welcome");
        // Pausing first matches an app in the background, so the later onResume delivers the
        // queued callbacks.
        host.api().onPause(host.app);
        open("mbrix://open?url=https://shop.example/item&local=false");
        call(1, "DelegateFuncs", "rewardConfirmation");
        // Close is the one command the client does not report as handled.
        assertFalse(open("mbrix://close"));
        closeScreenAndResumeApp();
        // Callbacks arrive in this order: click, reward, close.
        assertEquals(Arrays.asList("onAdClicked welcome", "onAdRewardConfirmation welcome", "onAdClosed welcome"), host.events.list());
        assertEquals(null, PelmeVexService.getByZone("welcome"));
    }

    @Test
    public void backClosesOnlyAfterThePageAllowsIt() {
        // Captured before show, because the ad screen installs its own default handler while it is
        // open.
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        show("welcome");
        host.api().onPause(host.app);
        // Back is ignored until the page sends allow-back.
        ad.get().onBackPressed();
        assertFalse(ad.get().isFinishing());
        open("mbrix://allow-back");
        ad.get().onBackPressed();
        closeScreenAndResumeApp();
        assertEquals(Arrays.asList("onAdClosed welcome"), host.events.list());
        // the ended screen watches the volume no more and gives the app its own crash handler back
        assertTrue(shadowOf(host.app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
        assertSame(appHandler, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void metricsGoToTheTrackerOrWaitOfflineUntilTheAdCloses() throws Exception {
        show("welcome");
        // While online, the metric reaches the tracker at once.
        open("mbrix://metrics?event=tap");
        host.waitForRequest("GET /track.txt?event=tap 200");

        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the engine counts as offline, and metrics are stored.
        shadowOf(cm).setActiveNetworkInfo(null);
        open("mbrix://metrics?event=swipe");
        open("mbrix://metrics?event=swipe");
        open("mbrix://metrics?event=stale");
        // Three offline metric opens, one of them repeated, leave two stored entries.
        assertEquals(2, OfflineMetrics.getInstance(host.app).getMetricsList().size());
        // a stored metric that has expired is dropped unsent
        new MetricsSQLite(host.app).getWritableDatabase().execSQL(
                "UPDATE metrics SET timestamp_expiration = 0 WHERE url LIKE ?", new Object[] {"%stale"});
        shadowOf(cm).setActiveNetworkInfo(online);
        // Coming back online alone does not send the stored metrics within this run.
        host.runFor(200);
        assertFalse(host.server.requests().contains("GET /track.txt?event=swipe 200"));

        host.api().onPause(host.app);
        open("mbrix://close");
        closeScreenAndResumeApp();
        // After the close and resume, moving the clock one minute on lets the stored send come
        // due.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        host.waitForRequest("GET /track.txt?event=swipe 200");
        // Sent entries are removed, and the expired one is never requested.
        host.runUntil(() -> OfflineMetrics.getInstance(host.app).getMetricsList().isEmpty(), 10000);
        assertFalse(host.server.requests().toString().contains("stale"));
    }

    @Test
    public void storedMetricsAreSentOnALaterCloseAfterTheRetriesRanOut() throws Exception {
        show("welcome");
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        open("mbrix://metrics?event=swipe");
        host.api().onPause(host.app);
        open("mbrix://close");
        closeScreenAndResumeApp();
        // offline, the first pass and its ten retries, a minute apart, all fail
        for (int i = 0; i <= 11; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
            host.runFor(50);
        }
        // The network returns only after every retry has been used up.
        shadowOf(cm).setActiveNetworkInfo(online);

        // A fresh load, show and close; this later close is what sends the stored metric.
        host.load("welcome");
        show("welcome");
        host.api().onPause(host.app);
        open("mbrix://close");
        closeScreenAndResumeApp();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        host.waitForRequest("GET /track.txt?event=swipe 200");
    }
}
