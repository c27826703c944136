/*
 * Adds banner functions to the network's Lua table, forwarding to a network that must implement
 * TPNBannerNetwork.
 */
package plugin.tpnads;

import com.naef.jnlua.ModuleFunction;

import java.util.List;

public class BannerWrapper extends TPNAdWrapper {
    public BannerWrapper(TPNAdNetwork network) {
        super(network, "banner");
    }

    @Override
    protected void addFunctions(List<ModuleFunction> functions) {
        TPNBannerNetwork ads = (TPNBannerNetwork) network;
        functions.add(stringFunction("cacheBanner", ads::cacheBanner));
        functions.add(new ModuleFunction("showBanner", L -> {
            // Lua numbers arrive as doubles; the cast truncates, so 2.7 becomes 2 and -1 stays -1.
            ads.showBanner(L.checkString(1), (int) L.checkNumber(2));
            return 0;
        }));
        // Takes no arguments and returns no Lua values.
        functions.add(new ModuleFunction("destroyBanner", L -> {
            ads.destroyBanner();
            return 0;
        }));
    }
}
