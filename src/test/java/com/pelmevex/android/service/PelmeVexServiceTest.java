package com.pelmevex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmevex.android.EngineTest;
import com.pelmevex.android.service.impl.Delegate;

import org.junit.Test;

public class PelmeVexServiceTest extends EngineTest {

    @Test
    public void adTypeIsReadFromHtmlAndFromJson() throws Exception {
        String welcome = host.read("ads/welcome.html");
        host.write("ads/untyped.html", welcome.substring(welcome.indexOf("<html")));
        host.write("ads/bridge.js", "var bridge = 1;");
        host.write("ads/template.html", "<html><script src=\"<!--BRIDGE_SRC-->\"></script></html>");
        host.write("ads/json.json", "{\"sdkType\":\"pelmevex\",\"payload\":{\"adsvrCreativeID\":\"1001\"},"
                + "\"copy\":{\"brandName\":\"Demo\"},\"structure\":{\"type\":\"rally\"},"
                + "\"assets\":{\"sdkAndroidSrc\":\"{{server}}/ads/bridge.js\"},\"creative_tag\":\"{{server}}/ads/template.html\"}");
        host.write("ads/json-default.json", "{\"sdkType\":\"default\"}");
        host.mapZone("untyped", "ads/untyped.html");
        host.mapZone("json", "ads/json.json");
        host.mapZone("jsondefault", "ads/json-default.json");
        host.start();

        host.load("untyped");
        host.load("json");
        host.load("jsondefault");

        assertTrue(host.events.list().toString(), host.events.has("onAdReady untyped"));
        assertTrue(host.events.list().toString(), host.events.has("onAdReady json"));
        assertTrue(host.events.has("onAdUnavailable jsondefault"));
        assertEquals("pelmevex", PelmeVexService.getByZone("json").getType());
        assertTrue(PelmeVexService.getByZone("json").getReplacedHtml().contains(".ads.bridge.js"));
    }

    @Test
    public void theBridgesDelegateBecomesReady() {
        host.start();
        Delegate delegate = new Bridge(PelmeVexService.instance).getDelegate();
        delegate.ready();
        assertTrue(delegate.isReady());
    }
}
