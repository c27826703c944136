package com.pelmevex.android.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmevex.android.EngineHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MacrosTest {
    private EngineHost host;

    @Before
    public void setUp() throws Exception {
        host = new EngineHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void macrosAreFilledInTrackerUrlsAndTemplates() {
        host.start();
        host.load("welcome");
        String ready = "GET /track.txt?event=OnAdReady&zone=welcome&app=demo-app&crid=1001&r=";
        host.runUntil(() -> host.server.requests().stream().anyMatch(r -> r.startsWith(ready)), 10000);
        assertTrue(host.server.requests().stream().anyMatch(r -> r.matches("GET /track\\.txt\\?event=OnAdReady&.*&r=[0-9]+ 200")));
        assertEquals("demo-app/welcome/1.8.2/%UNKNOWN%",
                Macros.getInstance().findAndReplace("%APP_ID%/%ZONE%/%SDK_VERSION%/%UNKNOWN%"));
    }
}
