/*
 * Wires the incentivized ad type. Two Lua functions forward a zone id to the network, and the
 * closed and clicked events carry that zone id.
 */
package plugin.tpnads;

import com.naef.jnlua.ModuleFunction;

import java.util.List;

public class IncentivizedWrapper extends TPNAdWrapper {
    public IncentivizedWrapper(TPNAdNetwork network) {
        super(network, "incentivized");
    }

    @Override
    protected void addFunctions(List<ModuleFunction> functions) {
        TPNIncentivizedNetwork ads = (TPNIncentivizedNetwork) network;
        functions.add(stringFunction("cacheIncentivized", ads::cacheIncentivized));
        functions.add(stringFunction("showIncentivized", ads::showIncentivized));
    }

    /**
     * Unlike the base notifyClosed, this adds a reward flag to the "closed" event.
     */
    public void notifyClosed(String zoneId, boolean reward) {
        send("closed", zoneId, "reward", reward);
    }

    /**
     * Overloads the base notifyClicked, which sends a null zone id.
     */
    public void notifyClicked(String zoneId) {
        send("clicked", zoneId);
    }
}
