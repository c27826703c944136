package plugin.tpnmopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.mopub.common.MoPub;
import com.naef.jnlua.LuaState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import plugin.tpnlibrarybase.LuaHost;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    private LuaHost host;
    private LuaState L;

    @Before
    public void loadAndInit() throws Exception {
        host = new LuaHost(Robolectric.buildActivity(Activity.class).setup().get());
        L = host.load("tpnmopub");
        Bundle init = new Bundle();
        init.putString("validPlacementId", "app-unit");
        host.call(L, "init", init);
    }

    @Test
    public void initStartsTheSdkWithConsentRevoked() {
        assertTrue(MoPub.isSdkInitialized());
        assertFalse(MoPub.getPersonalInformationManager().canCollectPersonalInformation());
    }

    @Test
    public void interstitialCachesIsReadyThenShowsAndCloses() {
        host.call(L, "cacheInterstitial", "inter");
        assertEquals(true, host.call(L, "hasInterstitialReady", "inter"));
        host.call(L, "showInterstitial", "inter");

        assertEquals(Arrays.asList("interstitial availability inter", "interstitial closed inter"), host.adEvents());
        assertEquals(true, host.events.get(0).get("available"));
        assertEquals("plugin.tpnmopub", host.last().get("network"));
    }

    @Test
    public void rewardedCachesThenShowsAndClosesWithTheReward() {
        host.call(L, "cacheIncentivized", "rew");
        host.call(L, "showIncentivized", "rew");

        assertEquals(Arrays.asList("incentivized availability rew", "video started null", "incentivized closed rew"),
                host.adEvents());
        assertEquals(true, host.last().get("reward"));
    }
}
