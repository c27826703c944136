/*
 * Runs three Lua plug-ins in turn on one LuaHost bound to a Robolectric activity. Each plug-in is
 * loaded into its own LuaState and then driven through the functions it registered. The call
 * helper echoes each call and any non-null result. The dispatcher set up front prints each event a
 * plug-in sends, with keys sorted through a TreeMap, so the output interleaves calls, results and
 * events in order.
 */
package examples;

import android.app.Activity;
import android.os.Bundle;

import com.naef.jnlua.LuaState;
import com.singular.sdk.Singular;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TreeMap;

import plugin.tpnlibrarybase.LuaHost;
import plugin.tpnlibrarybase.TPNEnvironmentBase;

// The Lua host's part: it sets the current activity and a runtime event dispatcher that prints, loads each
// plug-in's LuaLoader by its class name, calls invoke, then calls the functions it registered.
@RunWith(RobolectricTestRunner.class)
public class PluginsExample {
    /**
     * Set at the start of run; load and call both go through it, so neither works before that.
     */
    private LuaHost host;

    private Object call(LuaState L, String function, Object... args) {
        System.out.println("lua> " + function + Arrays.toString(args));
        // A null result means the function returned nothing worth printing, so only non-null
        // results get a "returned" line.
        Object result = host.call(L, function, args);
        if (result != null) {
            System.out.println("  returned " + result);
        }
        return result;
    }

    private LuaState load(String plugin) throws Exception {
        LuaState L = host.load(plugin);
        // Prints the functions the loader registered, which are the names call can use on this
        // state.
        System.out.println("loaded plugin." + plugin + ".LuaLoader: " + L.moduleFunctions());
        return L;
    }

    @Test
    public void run() throws Exception {
        host = new LuaHost(Robolectric.buildActivity(Activity.class).setup().get());
        // Installed before any plug-in loads, so events sent during the init calls are printed as
        // well.
        TPNEnvironmentBase.changeRuntimeEventDispatcher(event -> System.out.println("  event " + new TreeMap<>(event)));

        LuaState applovin = load("tpnapplovin");
        Bundle init = new Bundle();
        init.putBoolean("hasUserConsent", true);
        init.putBoolean("isAgeRestrict", false);
        call(applovin, "init", init);
        call(applovin, "setInterstitialScreen", "menu");
        call(applovin, "cacheInterstitial", "inter-unit");
        call(applovin, "hasInterstitialReady", "inter-unit");
        call(applovin, "showInterstitial", "inter-unit");
        call(applovin, "cacheIncentivized", "rewarded-unit");
        call(applovin, "showIncentivized", "rewarded-unit");
        call(applovin, "cacheBanner", "banner-unit");
        call(applovin, "showBanner", "banner-unit", -1);
        call(applovin, "destroyBanner");

        LuaState mopub = load("tpnmopub");
        Bundle settings = new Bundle();
        settings.putString("validPlacementId", "app-unit");
        call(mopub, "init", settings);
        call(mopub, "cacheIncentivized", "rewarded-unit");
        call(mopub, "showIncentivized", "rewarded-unit");

        LuaState singular = load("tpnsingular");
        call(singular, "init", "api-key", "secret", true, false, "fb-app", false);
        Bundle level = new Bundle();
        level.putInt("level", 2);
        call(singular, "logEvent", "level_up", level);
        call(singular, "logPurchase", 0.99, "USD", "coins_100", "receipt");
        // Prints what the Singular class has collected in its sent field after the init, event and
        // purchase calls.
        System.out.println("Singular would send: " + Singular.sent);
    }
}
