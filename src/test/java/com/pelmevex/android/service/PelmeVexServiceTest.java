package com.pelmevex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmevex.android.EngineHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PelmeVexServiceTest {
    private EngineHost host;

    @Before
    public void setUp() throws Exception {
        host = new EngineHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void write(String path, String text) throws Exception {
        Files.write(host.folder.resolve(path), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void adTypeIsReadFromHtmlAndFromJson() throws Exception {
        String welcome = new String(Files.readAllBytes(host.folder.resolve("ads/welcome.html")), StandardCharsets.UTF_8);
        write("ads/untyped.html", welcome.substring(welcome.indexOf("<html")));
        write("ads/bridge.js", "var bridge = 1;");
        write("ads/template.html", "<html><script src=\"<!--BRIDGE_SRC-->\"></script></html>");
        write("ads/json.json", "{\"sdkType\":\"pelmevex\",\"payload\":{\"adsvrCreativeID\":\"1001\"},"
                + "\"copy\":{\"brandName\":\"Demo\"},\"structure\":{\"type\":\"rally\"},"
                + "\"assets\":{\"sdkAndroidSrc\":\"{{server}}/ads/bridge.js\"},\"creative_tag\":\"{{server}}/ads/template.html\"}");
        write("ads/json-default.json", "{\"sdkType\":\"default\"}");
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
}
