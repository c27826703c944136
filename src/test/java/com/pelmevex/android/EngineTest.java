package com.pelmevex.android;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's tests: each test gets a fresh EngineHost, closed after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTest {
    protected EngineHost host;

    @Before
    public void startHost() throws Exception {
        host = new EngineHost();
    }

    @After
    public void closeHost() {
        host.close();
    }
}
