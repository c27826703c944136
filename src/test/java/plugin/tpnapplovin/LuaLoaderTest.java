/*
 * Tests the AppLovin Lua plug-in through a LuaHost. Before each test a fresh activity is built,
 * the plug-in is loaded, and it is initialized with consent given and no age restriction. Tests
 * call plug-in functions and check the events the host recorded, either as short strings from
 * adEvents or as raw maps in host.events. They clear that list to look at one step alone, and some
 * read AppLovin's privacy and settings state instead.
 */
package plugin.tpnapplovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.naef.jnlua.LuaState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Map;

import plugin.tpnlibrarybase.LuaHost;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    private Activity activity;
    private LuaHost host;
    private LuaState L;

    /**
     * Builds init's Bundle with the two flags; the setup uses flags(true, false) for every test.
     */
    private static Bundle flags(boolean hasUserConsent, boolean isAgeRestrict) {
        Bundle init = new Bundle();
        init.putBoolean("hasUserConsent", hasUserConsent);
        init.putBoolean("isAgeRestrict", isAgeRestrict);
        return init;
    }

    @Before
    public void loadAndInit() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new LuaHost(activity);
        L = host.load("tpnapplovin");
        host.call(L, "init", flags(true, false));
    }

    /**
     * Loads the plug-in again into a new state and initializes it with the opposite flags. The
     * checks show this later init replaced the setup's values, and that withheld consent also sets
     * do-not-sell.
     */
    @Test
    public void initAppliesTheConsentAndAgeFlags() throws Exception {
        L = host.load("tpnapplovin");
        host.call(L, "init", flags(false, true));

        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        assertTrue(AppLovinPrivacySettings.isDoNotSell(activity));
        assertTrue(AppLovinPrivacySettings.isAgeRestrictedUser(activity));
    }

    @Test
    public void interstitialCachesThenShowsAndCloses() {
        host.call(L, "cacheInterstitial", "inter");
        // host.last() is the newest event; after caching, its available field must be true.
        assertEquals(true, host.last().get("available"));
        assertEquals(true, host.call(L, "hasInterstitialReady", "inter"));
        // Clearing here leaves only the show's events, so the expected list starts with video
        // started. The video events carry no placement, which prints as null.
        host.events.clear();

        host.call(L, "showInterstitial", "inter");

        assertEquals(Arrays.asList("video started null", "revenue paid inter", "interstitial closed inter",
                "video ended null"), host.adEvents());
        assertEquals("plugin.tpnapplovin", host.last().get("network"));
    }

    /**
     * The first show uses up the cached ad. After it, hasInterstitialReady is false and a second
     * show gives only a closed event, with no video or revenue events.
     */
    @Test
    public void showWithNothingLoadedSendsClosed() {
        host.call(L, "cacheInterstitial", "inter");
        host.call(L, "showInterstitial", "inter");
        host.events.clear();

        assertEquals(false, host.call(L, "hasInterstitialReady", "inter"));
        host.call(L, "showInterstitial", "inter");

        assertEquals(Arrays.asList("interstitial closed inter"), host.adEvents());
    }

    @Test
    public void interstitialThatFailsToShowEndsTheVideo() {
        host.call(L, "cacheInterstitial", "inter");
        // Finishing the activity before the show makes it fail. No revenue event follows, but the
        // closed and video ended events still arrive.
        activity.finish();
        host.events.clear();

        host.call(L, "showInterstitial", "inter");

        assertEquals(Arrays.asList("video started null", "interstitial closed inter", "video ended null"), host.adEvents());
    }

    /**
     * Without any cache call, each of the three show functions answers with its own closed event
     * for its placement, in call order.
     */
    @Test
    public void showBeforeAnyCacheSendsClosed() {
        assertEquals(false, host.call(L, "hasInterstitialReady", "inter"));
        host.call(L, "showInterstitial", "inter");
        host.call(L, "showIncentivized", "rew");
        host.call(L, "showAppOpen", "open");

        assertEquals(Arrays.asList("interstitial closed inter", "incentivized closed rew", "appOpen closed open"),
                host.adEvents());
    }

    /**
     * After the clear, the show's closed event is at index 2 in both lists. Without the clear, the
     * cache's availability event shifts it to 3, as the next test reads it.
     */
    @Test
    public void rewardedShowClosesWithTheReward() {
        host.call(L, "cacheIncentivized", "rew");
        assertEquals(Arrays.asList("incentivized availability rew"), host.adEvents());
        host.events.clear();

        host.call(L, "showIncentivized", "rew");

        assertEquals("incentivized closed rew", host.adEvents().get(2));
        assertEquals(true, host.events.get(2).get("reward"));
    }

    @Test
    public void rewardOfOneAdDoesNotCarryOverToTheNext() {
        host.call(L, "cacheIncentivized", "rew");
        host.call(L, "showIncentivized", "rew");
        assertEquals(true, host.events.get(3).get("reward"));

        // The second show fails on the finished activity. Its closed event, at index 1, must carry
        // reward false even though the ad before it rewarded.
        activity.finish();
        host.call(L, "cacheIncentivized", "rew");
        host.events.clear();
        host.call(L, "showIncentivized", "rew");

        assertEquals(Arrays.asList("video started null", "incentivized closed rew", "video ended null"), host.adEvents());
        assertEquals(false, host.events.get(1).get("reward"));
    }

    /**
     * Both the cache and the show send an availability event. The show adds a container as the
     * content view's last child, with the MaxAdView as its first child. destroyBanner sends closed
     * and removes that container, so indexOfChild gives -1.
     */
    @Test
    public void bannerCachesShowsAndIsDestroyed() {
        ViewGroup content = host.getContentView();
        host.call(L, "cacheBanner", "ban");
        host.call(L, "showBanner", "ban", -1);

        assertEquals(Arrays.asList("banner availability ban", "banner availability ban"), host.adEvents());
        ViewGroup screen = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertTrue(screen.getChildAt(0) instanceof MaxAdView);

        host.call(L, "destroyBanner");

        assertEquals("banner closed ban", host.adEvents().get(2));
        assertEquals(-1, content.indexOfChild(screen));
    }

    @Test
    public void appOpenCachesShowsAndSendsTheAppsLifecycle() {
        host.call(L, "cacheAppOpen", "open");
        host.call(L, "showAppOpen", "open");
        assertEquals(Arrays.asList("appOpen availability open", "appOpen closed open"), host.adEvents());
        host.events.clear();

        // With events cleared, only this second activity's lifecycle steps remain. Their event
        // fields, joined with spaces, must read in the order the controller drove them.
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).setup();
        next.pause().stop();

        StringBuilder lifecycle = new StringBuilder();
        for (Map<String, Object> event : host.events) {
            lifecycle.append(event.get("event")).append(' ');
        }
        assertEquals("ON_CREATE ON_START ON_RESUME ON_PAUSE ON_STOP ", lifecycle.toString());
    }

    @Test
    public void ownSettingsReachTheSdk() {
        // The setters come first, and the debugger and cache calls follow. The checks then read
        // the settings and privacy state on the AppLovin SDK instance for this activity.
        host.call(L, "setMutedAudio", true);
        host.call(L, "enableCreativeDebugger", true);
        host.call(L, "setIsAgeRestrictUser", true);
        host.call(L, "showMediationDebugger");
        host.call(L, "cacheInterstitial", "inter");

        assertTrue(AppLovinSdk.getInstance(activity).getSettings().isMuted());
        assertTrue(AppLovinSdk.getInstance(activity).getSettings().isCreativeDebuggerEnabled());
        assertTrue(AppLovinPrivacySettings.isAgeRestrictedUser(activity));
    }

    @Test
    public void revenueEventNamesTheScreen() {
        // Both screen names are set, but only the rewarded one may appear. Nothing is cleared, so
        // index 0 is the cache's availability event, and index 2 is the revenue event with shop,
        // REWARDED, the unit name, a value of 0.0 in USD and country US.
        host.call(L, "setInterstitialScreen", "menu");
        host.call(L, "setRewardedScreen", "shop");
        host.call(L, "cacheIncentivized", "rew");
        host.call(L, "showIncentivized", "rew");

        Map<String, Object> revenue = host.events.get(2);
        assertEquals("revenue paid rew", host.adEvents().get(2));
        assertEquals("shop", revenue.get("ad_location"));
        assertEquals("REWARDED", revenue.get("ad_format"));
        assertEquals("rew", revenue.get("ad_unit_name"));
        assertEquals("AppLovin", revenue.get("ad_platform"));
        assertEquals(0.0, revenue.get("value"));
        assertEquals("USD", revenue.get("currency"));
        assertEquals("US", revenue.get("country_code"));
    }
}
