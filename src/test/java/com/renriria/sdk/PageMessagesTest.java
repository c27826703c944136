/*
 * Sends page messages and system broadcasts to a started SDK and checks where each one ends up: as
 * console lines, as callbacks in heard, or as scripts run in the ad and core WebViews. Three of
 * the four tests first show a banner through BootPage.showView, so heard already holds OnLoaded
 * and OnShown before the message under test.
 */
package com.renriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PageMessagesTest {
    private final BootPage page = new BootPage();
    private final Heard heard = new Heard();
    private WebView core;
    private Activity activity;

    @Before
    public void startSdk() throws Exception {
        core = page.start(new Heard());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private WebView shownBanner() {
        return BootPage.showView(core, activity, new AdZoneView(activity), heard);
    }

    /**
     * Matches a whole console line exactly, unlike BootPage.ran, which looks for a fragment inside
     * a script line.
     */
    private boolean logged(String line) {
        return page.console.contains(line);
    }

    @Test
    public void messagesGoToTheirHandlerWhateverTheCaseAndUnknownOnesToTheFallback() {
        WebView ad = shownBanner();
        // The message query is URL-decoded and logged under the LOG group, at the level named by
        // the host; the next call shows that scheme and host match regardless of case.
        assertTrue(BootPage.open(ad, "log://warn?message=from%20the%20page"));
        assertTrue(logged("[WARNING - LOG] from the page"));
        BootPage.open(ad, "LOG://Error?message=bad");
        assertTrue(logged("[ERROR - LOG] bad"));
        BootPage.open(ad, "fm://version?versionString=3.4.5");
        assertEquals("3.4.5", AdZone.getJSVersionString());

        assertTrue(BootPage.open(ad, "fm://somethingnew"));
        // Unknown fm, mraid and mopub hosts are still taken by the client and only logged, each by
        // its own handler; mopub logs its own fallback wording.
        assertTrue(logged("[WARNING - Fractional] Unknown Message: fm://somethingnew"));
        BootPage.open(ad, "mraid://resize");
        assertTrue(logged("[WARNING - MRAIDMessageHandler] Unknown Message: mraid://resize"));
        BootPage.open(ad, "mopub://finishload");
        assertTrue(logged("[WARNING - MoPubMessageHandler] Fallback Message on : mopub://finishload"));

        // a scheme nobody handles is a click-through, refused without a touch
        assertFalse(BootPage.open(ad, "market://details?id=x"));
        assertEquals(List.of("OnLoaded", "OnShown"), heard.calls);
    }

    @Test
    public void aLoadedPageIsToldToLoadEvenIfMemoryIsCollectedBeforeTheNotice() {
        AdZoneView view = new AdZoneView(activity);
        activity.setContentView(view);
        view.loadAd("zone", heard);
        BootPage.open(core, "fm://loadadsuccess?identifier=" + view.getExpandableRequest().getIdentifier());
        view.showAd();
        WebView ad = view.getAdWebView();
        // onPageFinished is called by hand rather than through finishLoading, so a collection can
        // run between the page-finished notice and the idle that runs the delayed load script.
        shadowOf(ad).getWebViewClient().onPageFinished(ad, shadowOf(ad).getLastLoadedUrl());
        System.gc();
        BootPage.idle(300);
        assertTrue(page.ran("window.fm.load();"));
    }

    @Test
    public void failureMessagesReachTheListener() throws Exception {
        BootPage.open(shownBanner(), "fm://nobid");
        BootPage.open(shownBanner(), "mopub://failload");
        BootPage.open(shownBanner(), "fm://showadfailure");
        assertEquals(List.of("OnLoaded", "OnShown", "OnFailed 30401", "OnLoaded", "OnShown", "OnFailed 30401",
                "OnLoaded", "OnShown", "OnShowFailed 30504"), heard.calls);

        // a failed ad stops its orientation thread
        AdZoneView view = new AdZoneView(activity);
        WebView ad = BootPage.showView(core, activity, view, heard);
        // The private orientationExecutor is read by reflection, so the test can check that the
        // show failure shut it down.
        Field field = AdRequest.class.getDeclaredField("orientationExecutor");
        field.setAccessible(true);
        ExecutorService orientation = (ExecutorService) field.get(view.getExpandableRequest());
        BootPage.open(ad, "fm://showadfailure");
        assertTrue(orientation.isShutdown());
    }

    @Test
    public void rotationScreenAndConnectivityAreSentToThePages() throws Exception {
        shownBanner();
        Application app = RuntimeEnvironment.getApplication();
        page.console.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // The maxSizeChange script is awaited by polling for up to about 5 s, idling the main
        // looper between sleeps.
        for (int i = 0; i < 500 && !page.ran("window.mraid.emit('maxSizeChange'"); i++) {
            Thread.sleep(10);
            BootPage.idle(0);
        }
        assertTrue(page.ran("window.mraid.emit('maxSizeChange'"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        BootPage.idle(0);
        // Screen off marks the ad not viewable and tells the page it is moving to the background;
        // USER_PRESENT reverses both.
        assertTrue(page.ran("window.mraid._viewable=false;"));
        assertTrue(page.ran("window.fm.nativeWillMoveToBackground();"));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        BootPage.idle(0);
        assertTrue(page.ran("window.mraid._viewable=true;"));
        assertTrue(page.ran("window.fm.nativeDidBecomeActive();"));

        // The permission is granted before the connectivity broadcast, and the connected Wi-Fi
        // network then reaches the page as '2'.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        BootPage.idle(200);
        assertTrue(page.ran("window.fm.updateConnectionType('2');"));
    }
}
