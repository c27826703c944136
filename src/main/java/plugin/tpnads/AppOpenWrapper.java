/*
 * Gives Lua the app-open functions cacheAppOpen and showAppOpen, each forwarding one string to the
 * network. The network must implement TPNAppOpenNetwork, or the cast fails when functions are
 * added.
 */
package plugin.tpnads;

import com.naef.jnlua.ModuleFunction;

import java.util.List;

public class AppOpenWrapper extends TPNAdWrapper {
    public AppOpenWrapper(TPNAdNetwork network) {
        super(network, "appOpen");
    }

    @Override
    protected void addFunctions(List<ModuleFunction> functions) {
        TPNAppOpenNetwork ads = (TPNAppOpenNetwork) network;
        functions.add(stringFunction("cacheAppOpen", ads::cacheAppOpen));
        functions.add(stringFunction("showAppOpen", ads::showAppOpen));
    }

    // event is the app's lifecycle event, such as "ON_START"
    public void notifyApplicationEvent(String event) {
        // The zone id is null, so the event carries only the event field besides type and phase.
        send("applicationEvent", null, "event", event);
    }
}
