package plugin.tpnlibrarybase;

import java.util.Map;

// The host's runtime event dispatcher: it hands each event to Lua as a table.
public interface Callback {
    void invokeWithDirectly(Map<String, Object> table);
}
