/*
 * Exercises the mediation path of ad loading against the host's test server. A zone with a
 * mediation source posts its request there and plays the VAST that comes back. It then reports
 * OnMediationReturned or OnMediationFailed to the tracker. Served files and the manifest are
 * rewritten before host.start() or host.load() reads them. The last test builds a MediationSource
 * directly and checks how GET arguments are joined onto the call URI.
 */
package com.pelmevex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmevex.android.EngineHost;
import com.pelmevex.android.EngineTest;
import com.pelmevex.android.service.manifest.MediationSource;

import org.json.JSONObject;
import org.junit.Test;

public class MediationTest extends EngineTest {

    @Test
    public void mediatedVastIsPlayedAndAnEmptyPayloadFallsBackToTheAdSource() throws Exception {
        host.useManifest("video-app.json");
        host.start();
        // Coordinates are set before the load so the posted body carries them, joined as
        // "48.5,-2.25".
        PelmeVexService.setLatitude(48.5);
        PelmeVexService.setLongitude(-2.25);
        host.load("mediated");
        assertTrue(host.events.list().toString(), host.events.has("onAdReady mediated"));
        assertTrue(host.server.requests().contains("POST /mediation 200"));
        JSONObject posted = new JSONObject(host.server.body("POST /mediation"));
        assertEquals("mediated demo-app 48.5,-2.25", posted.get("zone") + " " + posted.get("app") + " " + posted.get("location"));
        assertTrue(host.server.requests().contains("GET /vast/inline.xml 200"));
        // A filled mediation answer takes the place of the manifest's VAST source, so its wrapper
        // document must never be requested.
        assertFalse(host.server.requests().stream().anyMatch(r -> r.startsWith("GET /vast/wrapper.xml")));
        assertTrue(PelmeVexService.getByZone("mediated").getReplacedHtml().contains("vast=mediation-impression"));
        host.waitForRequestMatching("GET /track\\.txt\\?event=OnMediationReturned&value=filled&zone=mediated&.*");

        // An empty payload with a "no fill" status makes the next load fall back to the zone's own
        // source. The wrapper request and the missing mediation impression show this, and the
        // status reaches the tracker URL encoded as "no%20fill".
        host.write("mediation.json", "{\"Status\":\"no fill\",\"Payload\":\"\"}");
        host.load("video");
        assertTrue(host.events.list().toString(), host.events.has("onAdReady video"));
        assertTrue(host.server.requests().stream().anyMatch(r -> r.startsWith("GET /vast/wrapper.xml?")));
        assertFalse(PelmeVexService.getByZone("video").getReplacedHtml().contains("vast=mediation-impression"));
        host.waitForRequestMatching("GET /track\\.txt\\?event=OnMediationFailed&value=no%20fill&zone=video&.*");
    }

    @Test
    public void mediationPostIsUtf8AndItsAnswerMayComeCompressed() throws Exception {
        host.useManifest("video-app.json");
        String manifest = EngineHost.APP + ".json";
        // Adds a non-ASCII value to the manifest so the posted JSON shows a UTF-8 round trip,
        // while gzip on the server covers a compressed answer.
        host.write(manifest, host.read(manifest).replace("\"location\": \"\"", "\"location\": \"\", \"greeting\": \"Привет\""));
        host.server.encoding = "gzip";
        host.start();
        host.load("mediated");
        assertEquals("Привет", new JSONObject(host.server.body("POST /mediation")).get("greeting"));
        assertTrue(PelmeVexService.getByZone("mediated").getReplacedHtml().contains("vast=mediation-impression"));
    }

    @Test
    public void getCallArgumentsAreUrlEncoded() throws Exception {
        MediationSource source = new MediationSource();
        source.read(new JSONObject("{\"call_method\": \"GET\", \"ad_call_uri\": \"http://m.test/ad?\","
                + " \"ad_call_request_args\": {\"q\": \"a b&c=d\"}}"));
        // The space becomes %20 rather than "+", and "&" and "=" inside the value are escaped so
        // they cannot split the query.
        assertEquals("http://m.test/ad?q=a%20b%26c%3Dd", source.getURL());
    }
}
