package plugin.tpnads;

import com.naef.jnlua.ModuleFunction;

import java.util.List;
import java.util.function.Consumer;

// One ad type of a network: it adds its Lua functions to the network's table and sends that type's events to Lua.
public abstract class TPNAdWrapper {
    protected final TPNAdNetwork network;
    private final String type;

    protected TPNAdWrapper(TPNAdNetwork network, String type) {
        this.network = network;
        this.type = type;
    }

    protected abstract void addFunctions(List<ModuleFunction> functions);

    // a Lua function that takes one string and returns nothing
    protected static ModuleFunction stringFunction(String name, Consumer<String> call) {
        return new ModuleFunction(name, L -> {
            call.accept(L.checkString(1));
            return 0;
        });
    }

    protected void send(String phase, String zoneId, Object... fields) {
        network.dispatchEvent(type, phase, zoneId, fields);
    }

    public void notifyAvailabilityChanged(String zoneId, boolean available) {
        send("availability", zoneId, "available", available);
    }

    public void notifyClosed(String zoneId) {
        send("closed", zoneId);
    }

    public void notifyClicked() {
        send("clicked", null);
    }
}
