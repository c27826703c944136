package com.renriria.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the boot page's part for the SDK's WebViews under Robolectric, which runs no JavaScript:
 * it finishes their page loads and opens the fm://, mraid://, log:// URLs the page would open. The
 * SDK's console callback records every line it logs, the scripts it runs included.
 */
public final class BootPage {
    public static final String BOOT_URL = "http://127.0.0.1:8080/boot.html";
    public final List<String> console = new CopyOnWriteArrayList<>();
    private final Handler.Callback consoleCallback = message -> {
        console.add(String.valueOf(((Map<?, ?>) message.obj).get("message")));
        return true;
    };

    /** Start options: the boot page on this machine, every level logged to the console callback. */
    public Map<String, Object> options() {
        Map<String, Object> options = new HashMap<>();
        options.put(AdZoneConfigurations.CUSTOM_BOOT_URL, BOOT_URL);
        options.put(AdZoneConfigurations.GLOBAL_LOG_LEVEL, ELogLevel.DEBUG);
        options.put("privateCallbacks.consoleLogCallback", consoleCallback);
        return options;
    }

    /** True once the SDK has run a script containing {@code fragment} in a WebView. */
    public boolean ran(String fragment) {
        for (String line : console) {
            if ((line.contains("script = ") || line.contains("Executing ")) && line.contains(fragment)) {
                return true;
            }
        }
        return false;
    }

    /** Starts the SDK as an app does and answers for the page until it has loaded. */
    public WebView start(InitializationListener listener) throws Exception {
        resetCore();
        AdZone.Start(RuntimeEnvironment.getApplication(), listener, options());
        WebView core = awaitCore();
        finishLoading(core);
        open(core, "fm://loadsuccess");
        return core;
    }

    /** Forgets the hidden core WebView of an earlier test, so that Start builds a new one. */
    public static void resetCore() throws Exception {
        coreField().set(AdZoneCoreController.getInstance(), null);
    }

    /** The core WebView, once the advertising id lookup has ended and Start has loaded the boot URL. */
    public static WebView awaitCore() throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            WebView core = (WebView) coreField().get(AdZoneCoreController.getInstance());
            if (core != null && shadowOf(core).getLastLoadedUrl() != null) {
                return core;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the core WebView loaded no boot URL within 10 s");
    }

    /** Puts the view in the activity, loads and shows its ad, with the page answering; returns the ad's WebView. */
    public static WebView showView(WebView core, Activity activity, AdZoneView view, AdZoneViewListener listener) {
        activity.setContentView(view);
        view.loadAd("zone", listener);
        open(core, "fm://loadadsuccess?identifier=" + view.getExpandableRequest().getIdentifier());
        view.showAd();
        WebView ad = view.getAdWebView();
        finishLoading(ad);
        open(ad, "fm://showadsuccess");
        // the MRAID bridge hears of the shown ad half a second later
        idle(500);
        return ad;
    }

    /** The page finished loading the URL the WebView was last told to load. */
    public static void finishLoading(WebView view) {
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        idle(300);
    }

    /** The page navigates to {@code url}; true if the SDK's client took it. */
    public static boolean open(WebView view, String url) {
        boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        idle(0);
        return handled;
    }

    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static Field coreField() throws NoSuchFieldException {
        Field field = AdZoneCoreController.class.getDeclaredField("webView");
        field.setAccessible(true);
        return field;
    }
}
