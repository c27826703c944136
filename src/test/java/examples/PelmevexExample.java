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
}
