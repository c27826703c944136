package com.pelmevex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import adserver.AdServer;

import com.pelmevex.android.api.IAdEventsListener;
import com.pelmevex.android.api.IPelmevexAPI;
import com.pelmevex.android.api.PelmevexAPI;
import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.PelmeVexService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Plays the app's and Android's part for the engine under Robolectric, which starts no service by
 * itself: it runs the services that the engine starts, with their intents, and the main looper.
 * External storage reads as mounted, as the engine needs. The stand-in ad server serves a copy of
 * the sample folder, which a test may change first.
 */
public final class EngineHost {
    public static final String APP = "demo-app";
    public final Application app = RuntimeEnvironment.getApplication();
    public final Events events = new Events();
    public final Path folder;
    public final AdServer server;
    private ServiceController<PelmeVexService> service;
    private int startId;
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    public EngineHost() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder = Files.createTempDirectory("adserver");
        Path sample = Paths.get("stubs/adserver/sample");
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, folder.resolve(sample.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = new AdServer(0, folder);
    }

    /** The engine's API, as an app gets it. */
    public IPelmevexAPI api() {
        return PelmevexAPI.getInstance();
    }

    /** Maps a zone to a path of the server's folder in its manifest. */
    public void mapZone(String zone, String path) throws IOException {
        Path manifest = folder.resolve(APP + ".json");
        String text = new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8);
        text = text.replace("\"uri_mapping\": {", "\"uri_mapping\": {\"" + zone + "\": \"{{server}}/" + path + "\",");
        Files.write(manifest, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves another manifest of the folder as the app's. */
    public void useManifest(String name) throws IOException {
        Files.copy(folder.resolve(name), folder.resolve(APP + ".json"), StandardCopyOption.REPLACE_EXISTING);
    }

    public void waitForRequestMatching(String regex) {
        runUntil(() -> server.requests().stream().anyMatch(r -> r.matches(regex)), 10000);
    }

    public String read(String path) throws IOException {
        return new String(Files.readAllBytes(folder.resolve(path)), StandardCharsets.UTF_8);
    }

    public void write(String path, String text) throws IOException {
        Files.write(folder.resolve(path), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Initializes the engine as an app does and waits for onStarted. */
    public void start() {
        initialize();
        runUntil(() -> events.has("onStarted started"), 30000);
    }

    public void initialize() {
        api().initialize(app, server.baseUrl(), APP, events, false);
        api().onResume(app);
    }

    /** Loads a zone and waits for its answer. */
    public void load(String zone) {
        api().load(app, zone);
        runUntil(() -> events.has("onAdReady " + zone) || events.has("onAdUnavailable " + zone), 30000);
    }

    public void waitForRequest(String request) {
        runUntil(() -> server.requests().contains(request), 30000);
    }

    /**
     * Shows a loaded zone from an app screen, as an app does, and opens the ad screen that it
     * starts, connected to the engine, with its page loaded.
     */
    public ActivityController<AdViewActivity> show(String zone) {
        Activity screen = Robolectric.setupActivity(Activity.class);
        api().show(screen, zone);
        runUntil(() -> events.has("onAdShown " + zone), 10000);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        ActivityController<AdViewActivity> ad = Robolectric.buildActivity(AdViewActivity.class, intent).setup();
        runUntil(() -> ad.get().getWebView() != null, 10000);
        return ad;
    }

    /** Drops the stored manifest, stops the engine and the server. */
    public void close() {
        PelmevexAPI.reset();
        stop();
        server.stop();
        // the ad screen makes any uncaught exception end the process; the runner's handler comes back
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** Stops the engine as an app does when it ends. */
    public void stop() {
        api().onDestroy(app);
        runUntil(() -> service == null, 10000);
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
            if (intent.getAction() == null) {
                continue; // the ad screen's bindService, which Robolectric also lists as started
            }
            if (service == null) {
                service = Robolectric.buildService(PelmeVexService.class, intent).create();
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, PelmeVexService.class), service.get().onBind(intent));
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

        public synchronized void clear() {
            list.clear();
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
