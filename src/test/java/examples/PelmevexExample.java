package examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelmevex.android.EngineHost;
import com.pelmevex.android.service.AdViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;

/**
 * The ad engine as an app uses it: the stand-in ad server serves the sample folder
 * (stubs/adserver/sample), the app initializes the engine, loads a zone with an ad ("welcome") and
 * one whose ad server answers a backfill ("backfill"), and prints each listener callback. Then it
 * shows the ad and plays the page's part, as Robolectric runs no JavaScript: it hands the ad
 * screen's WebViewClient the URLs that the page would open (a call on the pelmevex namespace, a
 * click-out, a reward confirmation, close), and resumes the app, which hears how the ad ended.
 */
@RunWith(RobolectricTestRunner.class)
public class PelmevexExample {
    private static String command(int id, String cls, String method) throws Exception {
        String json = "{\"id\":" + id + ",\"ns\":\"pelmevex\",\"cls\":\"" + cls + "\",\"m\":\"" + method + "\",\"args\":[]}";
        return "mbrix://command?cmd=" + URLEncoder.encode(json, "UTF-8");
    }

    @Test
    public void run() throws Exception {
        EngineHost host = new EngineHost();
        host.events.print = true;
        System.out.println("ad server: " + host.server.baseUrl());
        try {
            host.start();
            host.load("welcome");
            host.load("backfill");

            host.api().onPause(host.app);
            ActivityController<AdViewActivity> screen = host.show("welcome");
            WebView page = screen.get().getWebView();
            WebViewClient client = shadowOf(page).getWebViewClient();
            System.out.println("screen: " + screen.get().getClass().getSimpleName() + ", page of "
                    + shadowOf(page).getLastLoadDataWithBaseURL().data.length() + " characters");

            client.shouldOverrideUrlLoading(page, command(1, "DelegateFuncs", "getSession"));
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("page: " + shadowOf(page).getLastLoadedUrl());

            client.shouldOverrideUrlLoading(page, "mbrix://open?url=" + host.server.baseUrl() + "/assets/logo.png&local=true");
            Intent clickOut = shadowOf(screen.get()).getNextStartedActivity();
            System.out.println("screen: " + clickOut.getComponent().getShortClassName() + " on " + clickOut.getStringExtra("url"));

            client.shouldOverrideUrlLoading(page, command(2, "DelegateFuncs", "rewardConfirmation"));
            client.shouldOverrideUrlLoading(page, "mbrix://close");
            System.out.println("screen: " + screen.get().getClass().getSimpleName() + (screen.get().isFinishing() ? " closed" : " open"));
            screen.pause().stop().destroy();

            host.api().onResume(host.app);
            host.runUntil(() -> host.events.has("onAdClosed welcome"), 10000);
        } finally {
            host.close();
        }
        for (String request : host.server.requests()) {
            System.out.println("server: " + request);
        }
    }

    /**
     * VAST video and mediation: the app's manifest is video-app.json (a vast ad source, a mediation
     * source, trackers). The mediation server answers a VAST payload for the "mediated" zone, then
     * no fill, so the "video" zone's ad comes from the vast ad source through its wrapper. Prints
     * the callbacks and the requests that the server received, trackers among them.
     */
    @Test
    public void videoAndMediation() throws Exception {
        EngineHost host = new EngineHost();
        host.events.print = true;
        host.useManifest("video-app.json");
        System.out.println("ad server: " + host.server.baseUrl());
        try {
            host.start();
            host.load("mediated");
            host.write("mediation.json", "{\"Status\":\"no fill\",\"Payload\":\"\"}");
            System.out.println("the mediation server now answers no fill");
            host.load("video");
            host.runFor(500);
        } finally {
            host.close();
        }
        for (String request : host.server.requests()) {
            System.out.println("server: " + request);
        }
    }
}
