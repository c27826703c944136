package com.pelmevex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.pelmevex.android.api.IAdEventsListener;
import com.pelmevex.android.service.PelmeVexService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the engine under Robolectric, which starts no service by itself: it
 * runs the services that the engine starts, with their intents, and the main looper. External
 * storage reads as mounted, as the engine needs.
 */
public final class EngineHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Events events = new Events();
    private ServiceController<PelmeVexService> service;
    private int startId;

    public EngineHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Runs the engine until the condition holds; fails after timeoutMs. */
    public void runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; callbacks so far: " + events.list());
            }
            step();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        step();
    }

    /** Runs the engine for a while, for checks that something did not happen. */
    public void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        runUntil(() -> System.currentTimeMillis() > end, ms + 5000);
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PelmeVexService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** The listener an app hands in: it keeps each callback as "name zone", and prints it when asked. */
    public static final class Events implements IAdEventsListener {
        private final List<String> list = new ArrayList<>();
        public boolean print;

        public synchronized List<String> list() {
            return new ArrayList<>(list);
        }

        public synchronized boolean has(String event) {
            return list.contains(event);
        }

        private synchronized void add(String name, String arg) {
            list.add(name + " " + arg);
            if (print) System.out.println("listener: " + name + "(" + arg + ")");
        }

        @Override public void onStarted(String message) { add("onStarted", message); }
        @Override public void onAdReady(String zone) { add("onAdReady", zone); }
        @Override public void onAdUnavailable(String zone) { add("onAdUnavailable", zone); }
        @Override public void onAdShown(String zone) { add("onAdShown", zone); }
        @Override public void onAdClicked(String zone) { add("onAdClicked", zone); }
        @Override public void onAdClosed(String zone) { add("onAdClosed", zone); }
        @Override public void onAdRewardConfirmation(String zone) { add("onAdRewardConfirmation", zone); }
    }
}
