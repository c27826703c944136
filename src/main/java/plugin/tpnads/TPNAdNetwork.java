/*
 * Base for an ad network plug-in loaded as a Lua module. On invoke, the subclass fills wrappers,
 * then one function table is built: init first, then each wrapper's functions in list order.
 * Wrappers later send typed events back through dispatchEvent, which hands them to
 * TPNEnvironmentBase.
 */
package plugin.tpnads;

import android.os.Bundle;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import java.util.ArrayList;

import plugin.tpnlibrarybase.RuntimeEvent;
import plugin.tpnlibrarybase.TPNEnvironmentBase;

// An ad network plug-in: the host loads it and calls invoke, which registers init and its wrappers' Lua functions.
public abstract class TPNAdNetwork implements JavaFunction {
    protected ArrayList<TPNAdWrapper> wrappers = new ArrayList<TPNAdWrapper>();

    protected abstract void addWrappers();

    protected abstract void init(Bundle initData);

    @Override
    public int invoke(LuaState L) {
        // This must run before the loop below, or the table holds only init.
        addWrappers();
        ArrayList<ModuleFunction> functions = new ArrayList<ModuleFunction>();
        functions.add(new ModuleFunction("init", lua -> {
            // The first Lua argument is read as a Bundle of settings.
            init(lua.checkBundle(1));
            return 0;
        }));
        for (TPNAdWrapper wrapper : wrappers) {
            wrapper.addFunctions(functions);
        }
        // invoke returns the number of values left for Lua, here whatever pushModuleTable reports.
        return L.pushModuleTable(functions.toArray(new ModuleFunction[0]));
    }

    public void notifyVideoStarted() {
        // Video events carry no zone id.
        dispatchEvent("video", "started", null);
    }

    public void notifyVideoEnded() {
        dispatchEvent("video", "ended", null);
    }

    // Sends {name="tpnads", network=<plug-in package>, type, phase, zoneId, fields...} to Lua.
    void dispatchEvent(String type, String phase, String zoneId, Object... fields) {
        RuntimeEvent event = new RuntimeEvent("tpnads");
        // The concrete subclass's package, such as plugin.tpnapplovin, tells Lua which network
        // sent the event.
        event.put("network", getClass().getPackage().getName());
        event.put("type", type);
        event.put("phase", phase);
        // A null zone id leaves the key absent, so Lua reads nil.
        if (zoneId != null) {
            event.put("zoneId", zoneId);
        }
        // Fields are taken as key, value pairs. With an odd count the last key is skipped; three
        // fields give one pair.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            event.put((String) fields[i], fields[i + 1]);
        }
        TPNEnvironmentBase.dispatchRuntimeEvent(event);
    }
}
