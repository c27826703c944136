package plugin.tpnlibrarybase;

import java.util.HashMap;
import java.util.Map;

// An event for Lua: its name and its fields, handed to the host as one table.
public class RuntimeEvent {
    private final HashMap<String, Object> table = new HashMap<String, Object>();

    public RuntimeEvent(String name) {
        table.put("name", name);
    }

    public void put(String key, Object value) {
        table.put(key, value);
    }

    public Map<String, Object> asMap() {
        return table;
    }
}
