package com.renriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Resources;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdZoneStartTest {
    private final BootPage page = new BootPage();
    private final Heard heard = new Heard();

    @Test
    public void startLoadsTheBootPageAndSucceedsOnItsLoadSuccess() throws Exception {
        BootPage.resetCore();
        AdZone.Start(RuntimeEnvironment.getApplication(), heard, page.options());
        // awaitCore polls for up to about 10 s, because the core only loads the boot URL once
        // Start's advertising id lookup has ended.
        WebView core = BootPage.awaitCore();
        assertTrue(shadowOf(core).getLastLoadedUrl().startsWith(BootPage.BOOT_URL + "?uuid="));

        BootPage.finishLoading(core);
        assertTrue(page.ran("window.fm.boot({\"adserverurl\""));
        assertTrue(page.ran("\"osVersion\":\"15, name VANILLA_ICE_CREAM, api 35\""));
        assertTrue(heard.calls.isEmpty());

        assertTrue(BootPage.open(core, "fm://loadsuccess"));
        assertEquals(List.of("onSuccess"), heard.calls);
        assertTrue(AdZone.isSDKStarted());
        assertTrue(page.ran("window.fm.updateConnectionType("));
    }

    @Test
    public void aSecondStartTellsItsOwnListener() throws Exception {
        WebView core = page.start(heard);
        String firstBoot = shadowOf(core).getLastLoadedUrl();
        Heard second = new Heard();
        AdZone.Start(RuntimeEnvironment.getApplication(), second, page.options());
        // The core was not reset, so the second Start reloads the boot page in the same WebView;
        // the loop waits, up to about 10 s, for its last loaded URL to change.
        for (int i = 0; i < 1000 && firstBoot.equals(shadowOf(core).getLastLoadedUrl()); i++) {
            Thread.sleep(10);
            BootPage.idle(0);
        }
        BootPage.finishLoading(core);
        BootPage.open(core, "fm://loadsuccess");
        // The first listener keeps the single onSuccess from the first boot, while the second boot
        // reports only to the listener passed with it.
        assertEquals(List.of("onSuccess"), heard.calls);
        assertEquals(List.of("onSuccess"), second.calls);
    }

    @Test
    public void aFailedBootOrAStartWithoutWhatItNeedsFails() throws Exception {
        WebView core = page.start(heard);
        heard.calls.clear();
        BootPage.open(core, "fm://loadfailure");
        assertEquals(List.of("onFailure 30101"), heard.calls);

        // the boot page itself does not load
        heard.calls.clear();
        // The error request carries the exact URL the controller builds for booting, so the
        // failure is for the boot page itself and is reported as 30105.
        final Uri boot = Uri.parse(AdZoneCoreController.getInstance().buildBootUrl());
        shadowOf(core).getWebViewClient().onReceivedError(core, new WebResourceRequest() {
            @Override public Uri getUrl() { return boot; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, new WebResourceError() {
            @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "refused"; }
        });
        assertEquals(List.of("onFailure 30105"), heard.calls);

        heard.calls.clear();
        AdZone.Start(null, heard, null);
        Thread starter = new Thread(() -> AdZone.Start(RuntimeEnvironment.getApplication(), heard, null));
        starter.start();
        starter.join(10_000);
        AdZone.Start(new Application() {
            @Override
            public Resources getResources() {
                return null;
            }
        }, heard, null);
        // A null context, a Start from a background thread and an Application with no Resources
        // each fail, in that order, with 30101, 30104 and 30102.
        assertEquals(List.of("onFailure 30101", "onFailure 30104", "onFailure 30102"), heard.calls);
    }
}
