package plugin.tpnlibrarybase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The Lua game host's part, for tests and the example: the current activity, a runtime event dispatcher that keeps
// the events, a loader by its class name, and calls from Lua after which the main thread runs what it was handed.
public class LuaHost implements GameActivityInterface, Callback {
    public final List<Map<String, Object>> events = new ArrayList<>();
    private final Activity activity;

    public LuaHost(Activity activity) {
        this.activity = activity;
        TPNEnvironmentBase.setCurrentActivity(this);
        TPNEnvironmentBase.changeRuntimeEventDispatcher(null);
        TPNEnvironmentBase.changeRuntimeEventDispatcher(this);
    }

    public LuaState load(String plugin) throws ReflectiveOperationException {
        JavaFunction loader = (JavaFunction) Class.forName("plugin." + plugin + ".LuaLoader").getDeclaredConstructor().newInstance();
        LuaState L = new LuaState();
        loader.invoke(L);
        return L;
    }

    public Object call(LuaState L, String function, Object... args) {
        Object result = L.call(function, args);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    // each event as "type phase zoneId", for ad events
    public List<String> adEvents() {
        List<String> list = new ArrayList<>();
        for (Map<String, Object> event : events) {
            list.add(event.get("type") + " " + event.get("phase") + " " + event.get("zoneId"));
        }
        return list;
    }

    public Map<String, Object> last() {
        return events.get(events.size() - 1);
    }

    @Override
    public void invokeWithDirectly(Map<String, Object> table) {
        events.add(new HashMap<>(table));
    }

    @Override
    public Activity get() {
        return activity;
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    @Override
    public ViewGroup getContentView() {
        return activity.findViewById(android.R.id.content);
    }

    @Override
    public Context getAppContext() {
        return activity.getApplicationContext();
    }
}
