package com.renriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AdZoneViewTest {
    private final BootPage page = new BootPage();
    private final Heard heard = new Heard();
    private WebView core;
    private Activity activity;

    @Before
    public void startSdk() throws Exception {
        // The start listener is its own Heard, so the heard field records only the view's
        // callbacks.
        core = page.start(new Heard());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private WebView shownAd(AdZoneView view) {
        return BootPage.showView(core, activity, view, heard);
    }

    /**
     * Builds the view as layout inflation would, with the expandableType attribute set to "mrect",
     * which the view maps to MRECT.
     */
    private AdZoneView mrectFromLayout() {
        return new AdZoneView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.expandableType, "mrect").build());
    }

    @Test
    public void viewLoadsShowsExpandsAndCollapses() {
        AdZoneView view = mrectFromLayout();
        assertEquals(AdZoneExpandableType.MRECT, view.getAdExpandableType());
        WebView ad = shownAd(view);
        assertEquals(List.of("OnLoaded", "OnShown"), heard.calls);
        assertTrue(page.ran("window.fm.load();"));
        assertSame(view, ad.getParent());

        BootPage.open(ad, "mraid://expand?shouldUseCustomClose=false");
        assertEquals(List.of("OnLoaded", "OnShown", "OnExpanded"), heard.calls);
        assertTrue(page.ran("window.mraid.emit('stateChange', 'expanded');"));
        View close = view.getExpandableRequest().getCloseImageButton();
        // Once expanded, the ad WebView leaves the AdZoneView and shares a parent with the close
        // button; after 5 s of idle time the button is fully opaque.
        assertSame(ad.getParent(), close.getParent());
        BootPage.idle(5000);
        assertEquals(1f, close.getAlpha(), 0f);

        BootPage.open(ad, "mraid://useCustomClose?shouldUseCustomClose=true");
        // A custom close makes the built-in button transparent but leaves it VISIBLE rather than
        // removing it from the layout.
        assertEquals(0f, close.getAlpha(), 0f);
        assertEquals(View.VISIBLE, close.getVisibility());

        BootPage.open(ad, "mraid://close");
        assertSame(view, ad.getParent());
        // Closing puts the ad back in its own view and reports OnCollapsed as the fourth callback,
        // after OnLoaded, OnShown and OnExpanded.
        assertEquals("OnCollapsed", heard.calls.get(3));
    }

    @Test
    public void anAdExpandedTwiceCollapsesBackIntoItsView() {
        AdZoneView view = new AdZoneView(activity);
        WebView ad = shownAd(view);
        // A second expand while already expanded must keep the view the ad came from, so that the
        // close below returns the ad there.
        BootPage.open(ad, "mraid://expand");
        BootPage.open(ad, "mraid://expand");
        BootPage.open(ad, "mraid://close");
        assertSame(view, ad.getParent());
    }

    @Test
    public void openIsAClickThroughOnlyAfterATouch() {
        WebView ad = shownAd(new AdZoneView(activity));
        String open = "mraid://open?url=https%3A%2F%2Fshop.example%2Fitem";
        BootPage.open(ad, open);
        // The encoded URL is refused while the ad WebView has had no touch, so no Activity is
        // started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        BootPage.open(ad, open);
        Intent click = shadowOf(activity).getNextStartedActivity();
        // After ACTION_DOWN, the URL is decoded and started as an Intent, OnClicked follows
        // OnLoaded and OnShown, and the page is told of the click.
        assertEquals("https://shop.example/item", click.getDataString());
        assertEquals("OnClicked", heard.calls.get(2));
        assertTrue(page.ran("window.fm.nativeDidReceiveClick("));

        // the touch is used up
        BootPage.open(ad, open);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void orientationPropertiesApplyOnlyToAnExpandedAd() {
        WebView ad = shownAd(new AdZoneView(activity));
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        BootPage.open(ad, "mraid://setorientationproperties?allowOrientationChange=true&forceOrientation=none");
        // Before expansion the properties are rejected with an mraid error event, and the
        // requested orientation stays as it was.
        assertTrue(page.ran("window.mraid.emit('error', \"failed to execute setOrientation\", "));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        BootPage.open(ad, "mraid://expand");
        BootPage.open(ad, "mraid://setorientationproperties?allowOrientationChange=true&forceOrientation=none");
        // Once expanded, allowOrientationChange=true with no forced orientation asks for SENSOR,
        // while false locks to the current portrait orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        BootPage.open(ad, "mraid://setorientationproperties?allowOrientationChange=false&forceOrientation=none");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // a host Activity that does not handle orientation changes itself may not be forced
        page.console.clear();
        // Because the console was just cleared, the error that ran finds below belongs to this
        // request, and the portrait lock stays in place.
        BootPage.open(ad, "mraid://setorientationproperties?allowOrientationChange=false&forceOrientation=landscape");
        assertTrue(page.ran("window.mraid.emit('error', "));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "land")
    public void collapsingGivesTheActivityBackTheOrientationItAskedFor() {
        WebView ad = shownAd(new AdZoneView(activity));
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        BootPage.open(ad, "mraid://expand");
        BootPage.open(ad, "mraid://setorientationproperties?allowOrientationChange=false&forceOrientation=none");
        // In the land configuration, locking with allowOrientationChange=false gives LANDSCAPE,
        // and close restores the SENSOR_LANDSCAPE the activity asked for before the expand.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        BootPage.open(ad, "mraid://close");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // an orientation that is neither portrait nor landscape locks to plain portrait
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                AdOrientationController.toActivityOrientation(Surface.ROTATION_0, Configuration.ORIENTATION_UNDEFINED));
    }
}
