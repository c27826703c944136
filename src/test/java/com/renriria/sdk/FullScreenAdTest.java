package com.renriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdTest {
    private final BootPage page = new BootPage();
    private final Heard heard = new Heard();
    private WebView core;
    private Activity app;

    @Before
    public void startSdk() throws Exception {
        core = page.start(new Heard());
        app = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Loads the request's ad, shows it and returns its full-screen Activity with the ad page shown. */
    private InterstitialActivity loadAndShow(AdRequest request) {
        // Creating the request has already asked the core to load it, with identifier, ad unit and
        // 'false'; the precache test below sees 'true' in that last place.
        assertTrue(page.ran("window.fm.loadAd('" + request.getIdentifier() + "', '" + request.getAdUnitID() + "', 'false');"));
        BootPage.open(core, "fm://loadadsuccess?identifier=" + request.getIdentifier());
        assertTrue(request.Show());
        Intent shown = shadowOf(app).getNextStartedActivity();
        // Show only starts an Intent, which Robolectric does not launch, so the test builds
        // InterstitialActivity from that Intent itself.
        InterstitialActivity screen = Robolectric.buildActivity(InterstitialActivity.class, shown).setup().get();
        WebView ad = (WebView) request.getAdView();
        assertTrue(shadowOf(ad).getLastLoadedUrl().startsWith(BootPage.BOOT_URL));
        BootPage.finishLoading(ad);
        assertTrue(page.ran("window.fm.load();"));
        BootPage.open(ad, "fm://showadsuccess");
        return screen;
    }

    @Test
    public void interstitialLoadsShowsFullScreenAndClosesByItsButton() {
        AdRequest request = AdZone.Interstitial(app, "home", heard);
        InterstitialActivity screen = loadAndShow(request);
        assertEquals(List.of("OnLoaded", "OnShown"), heard.calls);
        // A request that has already been shown returns false on a second Show.
        assertFalse(request.Show());

        View close = request.getCloseImageButton();
        assertEquals(View.INVISIBLE, close.getVisibility());
        BootPage.idle(5000);
        // The interstitial's close button becomes visible after 5 s of idle time, and clicking it
        // finishes the full-screen Activity.
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rewardedHoldsItsCloseButtonUntilTheRewardAndClosesByMraid() {
        AdRequest request = AdZone.Rewarded(app, "level", heard);
        InterstitialActivity screen = loadAndShow(request);
        WebView ad = (WebView) request.getAdView();
        BootPage.idle(5000);
        assertEquals(View.INVISIBLE, request.getCloseImageButton().getVisibility());

        BootPage.open(ad, "fm://shouldrewarduser");
        assertEquals(List.of("OnLoaded", "OnShown", "OnRewarded"), heard.calls);
        assertEquals(View.VISIBLE, request.getCloseImageButton().getVisibility());
        BootPage.open(ad, "mraid://close");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFullScreenAdMayForceItsOrientation() {
        AdRequest request = AdZone.Interstitial(app, "home", heard);
        InterstitialActivity screen = loadAndShow(request);
        BootPage.open((WebView) request.getAdView(),
                "mraid://setOrientationProperties?allowOrientationChange=false&forceOrientation=landscape");
        // Unlike an AdZoneView host Activity, the full-screen Activity accepts a forced landscape;
        // the mixed-case host name is matched like the lowercase form.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
    }

    @Test
    public void aFailedLoadIsReportedAndCannotBeShown() {
        AdRequest request = AdZone.Interstitial(app, "home", heard);
        BootPage.open(core, "fm://loadadfailure?identifier=" + request.getIdentifier());
        assertEquals(List.of("OnFailed 30401"), heard.calls);
        // A load reported as failed gives OnFailed 30401 and leaves the request with nothing to
        // show.
        assertFalse(request.Show());
    }

    @Test
    public void precacheAsksTheCoreForAnAdToLoadOnly() {
        assertTrue(AdZone.precacheAd(app, "cache"));
        assertTrue(page.ran("', 'cache', 'true');"));
    }
}
