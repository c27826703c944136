/*
 * Test helper that polls a condition and drains the Robolectric main looper between checks, so
 * posted main-thread work can run.
 */
package com.apptracker.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until the condition holds, for at most 15 seconds. */
public final class Await {
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs queued main-thread tasks; the 20 ms sleep gives background threads time
            // to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a condition met at the deadline
        // still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
