package examples;

import com.pelmevex.android.EngineHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ad engine as an app uses it: the stand-in ad server serves the sample folder
 * (stubs/adserver/sample), the app initializes the engine, loads a zone with an ad ("welcome") and
 * one whose ad server answers a backfill ("backfill"), and prints each listener callback.
 */
@RunWith(RobolectricTestRunner.class)
public class PelmevexExample {
    @Test
    public void run() throws Exception {
        EngineHost host = new EngineHost();
        host.events.print = true;
        System.out.println("ad server: " + host.server.baseUrl());
        try {
            host.start();
            host.load("welcome");
            host.load("backfill");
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
