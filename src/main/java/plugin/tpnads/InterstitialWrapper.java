/*
 * Adds interstitial functions to the Lua table: cache and show take a zone id, and
 * hasInterstitialReady answers Lua with a boolean.
 */
package plugin.tpnads;

import com.naef.jnlua.ModuleFunction;

import java.util.List;

public class InterstitialWrapper extends TPNAdWrapper {
    public InterstitialWrapper(TPNAdNetwork network) {
        super(network, "interstitial");
    }

    @Override
    protected void addFunctions(List<ModuleFunction> functions) {
        TPNInterstitialNetwork ads = (TPNInterstitialNetwork) network;
        functions.add(stringFunction("cacheInterstitial", ads::cacheInterstitial));
        functions.add(stringFunction("showInterstitial", ads::showInterstitial));
        functions.add(new ModuleFunction("hasInterstitialReady", L -> {
            // Pushes the readiness flag onto the Lua stack; returning 1 tells Lua there is one
            // result.
            L.pushBoolean(ads.hasInterstitialReady(L.checkString(1)));
            return 1;
        }));
    }
}
