package com.pelmevex.android.service.scripting;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.pelmevex.android.service.impl.Loggy;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bridge between the ad page and Java. emit gives a script that defines, for each registered
 * class, ns.ClassName.method(args..., [callback]). A call opens
 * mbrix://command?cmd=URL-encoded {"id":n,"ns":ns,"cls":ClassName,"m":method,"args":[...]}, which
 * the page's WebViewClient hands to execCommand; that runs the method on the registered instance
 * and hands the result back by ns._r(id, result), which calls the page's callback, if it gave one.
 */
public class ScriptManager {
	private static final ScriptManager instance = new ScriptManager();

	private final Map<String, Map<String, Object>> namespaces = new LinkedHashMap<String, Map<String, Object>>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile WebView view;

	public static ScriptManager getInstance() {
		return instance;
	}

	/**
	 * Makes the public instance methods of a class, created with its no-argument constructor,
	 * callable from the page as ns.SimpleName.method.
	 */
	public synchronized void register(String ns, Class<?> cls) {
		try {
			Map<String, Object> classes = namespaces.get(ns);
			if (classes == null) {
				classes = new LinkedHashMap<String, Object>();
				namespaces.put(ns, classes);
			}
			classes.put(cls.getSimpleName(), cls.getConstructor().newInstance());
		} catch (Exception e) {
			Loggy.log(Loggy.SCRIPT, "cannot register " + cls.getName(), e);
		}
	}

	/**
	 * The script for the page. With bare false it comes in a script element, ready to stand in an
	 * HTML page. It holds no '$' or '\', because callers put it in with String.replaceAll.
	 */
	public synchronized String emit(boolean bare) {
		StringBuilder js = new StringBuilder("(function(){var q=0,cb={};"
				+ "function call(ns,c,m,a){a=Array.prototype.slice.call(a);"
				+ "var f=typeof a[a.length-1]=='function'?a.pop():null;q++;if(f)cb[q]=f;"
				+ "var i=document.createElement('iframe');i.style.display='none';"
				+ "i.src='mbrix://command?cmd='+encodeURIComponent(JSON.stringify({id:q,ns:ns,cls:c,m:m,args:a}));"
				+ "document.documentElement.appendChild(i);setTimeout(function(){i.parentNode.removeChild(i);},0);}");
		for (Map.Entry<String, Map<String, Object>> ns : namespaces.entrySet()) {
			String n = ns.getKey();
			js.append("var n=window['").append(n).append("']=window['").append(n).append("']||{};")
					.append("n._r=function(id,r){var f=cb[id];delete cb[id];if(f)f(r);};");
			for (Map.Entry<String, Object> cls : ns.getValue().entrySet()) {
				js.append("n.").append(cls.getKey()).append("={");
				String sep = "";
				for (Method m : cls.getValue().getClass().getDeclaredMethods()) {
					if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())) {
						js.append(sep).append(m.getName()).append(":function(){call('").append(n).append("','")
								.append(cls.getKey()).append("','").append(m.getName()).append("',arguments);}");
						sep = ",";
					}
				}
				js.append("};");
			}
		}
		js.append("})();");
		return bare ? js.toString() : "<script type=\"text/javascript\">" + js + "</script>";
	}

	public void setView(WebView view) {
		this.view = view;
	}

	/**
	 * Runs script in the page, on the view's thread; may be called from any thread. Dropped when
	 * there is no view.
	 */
	public void execJS(final String script) {
		final WebView target = view;
		if (target == null) {
			Loggy.script("no view for " + script);
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				target.loadUrl("javascript:" + script);
			}
		});
	}

	/**
	 * Runs the call that the page asked for (the cmd part of mbrix://command?cmd=...) and hands its
	 * result back to the page.
	 */
	public void execCommand(String command) {
		try {
			JSONObject cmd = new JSONObject(URLDecoder.decode(command, "UTF-8"));
			String ns = cmd.getString("ns");
			Object target;
			synchronized (this) {
				Map<String, Object> classes = namespaces.get(ns);
				target = classes == null ? null : classes.get(cmd.getString("cls"));
			}
			if (target == null) {
				throw new IllegalArgumentException("not registered: " + ns + "." + cmd.getString("cls"));
			}
			JSONArray args = cmd.optJSONArray("args");
			int count = args == null ? 0 : args.length();
			for (Method m : target.getClass().getMethods()) {
				if (m.getName().equals(cmd.getString("m")) && m.getParameterTypes().length == count) {
					Object result = m.invoke(target, arguments(m.getParameterTypes(), args));
					Object json = result instanceof Map ? new JSONObject((Map<?, ?>) result) : JSONObject.wrap(result);
					String value = json == null ? "null" : json instanceof String ? JSONObject.quote((String) json) : json.toString();
					execJS(ns + "._r(" + cmd.getLong("id") + "," + value + ")");
					return;
				}
			}
			throw new NoSuchMethodException(cmd.getString("m") + " with " + count + " arguments");
		} catch (Exception e) {
			Loggy.log(Loggy.SCRIPT, "command failed: " + command, e);
		}
	}

	private static Object[] arguments(Class<?>[] types, JSONArray args) throws Exception {
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i];
			if (t == int.class || t == Integer.class) values[i] = args.getInt(i);
			else if (t == long.class || t == Long.class) values[i] = args.getLong(i);
			else if (t == double.class || t == Double.class) values[i] = args.getDouble(i);
			else if (t == float.class || t == Float.class) values[i] = (float) args.getDouble(i);
			else if (t == boolean.class || t == Boolean.class) values[i] = args.getBoolean(i);
			else if (t == String.class) values[i] = args.isNull(i) ? null : args.getString(i);
			else values[i] = args.get(i);
		}
		return values;
	}
}
