/*
 * Checks ScriptManager's JavaScript bridge. Registering a class emits a script whose stubs forward
 * page calls by namespace, class and method. execCommand decodes a URL-encoded JSON call, invokes
 * the method and loads its result back into the WebView. DelegateFuncs forwards to a DisplayHost,
 * here a dynamic proxy that logs each call and answers getSession. The static display host and the
 * singleton's view are cleared after each test so they do not carry over.
 */
package com.pelmevex.android.service.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.pelmevex.android.service.DelegateFuncs;
import com.pelmevex.android.service.DisplayHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScriptManagerTest {
    @After
    public void tearDown() {
        DelegateFuncs.setDisplayHost(null);
        ScriptManager.getInstance().setView(null);
    }

    @Test
    public void pageCallsReachTheRegisteredClassAndResultsComeBack() throws Exception {
        List<String> calls = new ArrayList<>();
        HashMap<String, String> session = new HashMap<>();
        session.put("sid", "s-1");
        DelegateFuncs.setDisplayHost((DisplayHost) Proxy.newProxyInstance(DisplayHost.class.getClassLoader(),
                new Class<?>[] {DisplayHost.class}, (proxy, method, args) -> {
                    // Each call is logged as the method name plus its first argument, and every
                    // method but getSession returns null.
                    calls.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return method.getName().equals("getSession") ? session : null;
                }));
        ScriptManager scripts = ScriptManager.getInstance();
        scripts.register("pelmevex", DelegateFuncs.class);
        String script = scripts.emit(false);
        assertTrue(script.startsWith("<script"));
        assertTrue(script.contains("n.DelegateFuncs={") && script.contains("openURL:function(){call('pelmevex','DelegateFuncs','openURL',arguments);}"));
        // The emitted script must hold no dollar sign and no backslash.
        assertTrue(!script.contains("$") && !script.contains("\\"));

        WebView view = new WebView(RuntimeEnvironment.getApplication());
        scripts.setView(view);
        // The argument's "&" and "=" survive the URL encoding of the whole command and reach
        // openURL unchanged.
        scripts.execCommand(URLEncoder.encode("{\"id\":1,\"ns\":\"pelmevex\",\"cls\":\"DelegateFuncs\",\"m\":\"openURL\",\"args\":[\"http://a.test/?x=1&y=2\"]}", "UTF-8"));
        scripts.execCommand(URLEncoder.encode("{\"id\":2,\"ns\":\"pelmevex\",\"cls\":\"DelegateFuncs\",\"m\":\"getSession\",\"args\":[]}", "UTF-8"));
        // Idling the main looper lets work posted to it run before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("openURL http://a.test/?x=1&y=2", calls.get(0));
        // A result is sent back as javascript:pelmevex._r(id, json), here with the call's id 2 and
        // the session map as JSON.
        assertEquals("javascript:pelmevex._r(2,{\"sid\":\"s-1\"})", shadowOf(view).getLastLoadedUrl());
    }
}
