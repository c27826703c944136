package com.pelmevex.android.service.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmevex.android.EngineHost;
import com.pelmevex.android.EngineTest;

import org.junit.Test;

public class ManifestManagerImplTest extends EngineTest {

    @Test
    public void manifestWithoutARequiredKeyIsNotTaken() throws Exception {
        String manifest = EngineHost.APP + ".json";
        host.write(manifest, host.read(manifest).replace("\"developer\":", "\"developer_missing\":"));
        host.initialize();
        host.waitForRequest("POST /demo-app 200");
        host.runFor(300);
        assertFalse(host.events.has("onStarted started"));
    }

    @Test
    public void notModifiedKeepsTheStoredManifest() {
        host.start();
        host.stop();
        host.events.clear();
        host.start();
        assertTrue(host.server.requests().toString(), host.server.requests().contains("POST /demo-app 304"));
        host.load("welcome");
        assertTrue(host.events.has("onAdReady welcome"));
    }
}
