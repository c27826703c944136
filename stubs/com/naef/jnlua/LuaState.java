// Stand-in for jnlua (the Lua host's Java binding): no Lua engine; the host calls the functions that a
// loader pushed as its module table by name, with the arguments Lua would pass (a table as a Bundle).
package com.naef.jnlua;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

public class LuaState {
    private final LinkedHashMap<String, JavaFunction> module = new LinkedHashMap<>();
    private final ArrayList<Object> pushed = new ArrayList<>();
    private Object[] arguments = new Object[0];

    // index counts from 1, as in Lua
    private Object argument(int index) {
        if (index < 1 || index > arguments.length || arguments[index - 1] == null) {
            throw new IllegalArgumentException("bad argument #" + index + " (value expected)");
        }
        return arguments[index - 1];
    }

    public String checkString(int index) {
        return (String) argument(index);
    }

    public boolean checkBoolean(int index) {
        return (Boolean) argument(index);
    }

    public double checkNumber(int index) {
        return ((Number) argument(index)).doubleValue();
    }

    public Bundle checkBundle(int index) {
        return (Bundle) argument(index);
    }

    public void pushBoolean(boolean value) {
        pushed.add(value);
    }

    public int pushModuleTable(ModuleFunction[] functions) {
        module.clear();
        for (ModuleFunction function : functions) {
            module.put(function.name, function.function);
        }
        return 1;
    }

    // The host's side: the names in the module table, and a call from Lua; returns the first value pushed, if any.
    public Set<String> moduleFunctions() {
        return module.keySet();
    }

    public Object call(String name, Object... args) {
        JavaFunction function = module.get(name);
        if (function == null) {
            throw new IllegalArgumentException("attempt to call a nil value (field '" + name + "')");
        }
        arguments = args;
        pushed.clear();
        return function.invoke(this) > 0 ? pushed.get(0) : null;
    }
}
