/*
 * Robolectric tests of the background components: AppAutoService, AppTrackerService,
 * AppDetectService and the install-referrer receiver. Each is started with one Intent extra and
 * checked through what it leaves behind: the API key, the default uncaught-exception handler, the
 * cache root, log lines, the stopSelf result id, or a stored preference. One test installs
 * AppExceptionHandler for the whole process, so the handler saved when the test object is built is
 * restored after every test.
 */
package com.apptracker.android.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;


import com.apptracker.android.Await;
import com.apptracker.android.module.AppModuleCache;
import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppExceptionHandler;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

// The extras' keys are hidden: the decoders hand back "", so each test puts its extra under "".
@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is captured when JUnit creates the test instance, before the test body can replace the
     * handler.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The package is added to the shadow PackageManager, so lookups for it succeed from then
        // on.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void autoServiceSetsTheKeyAndSyncs() throws Exception {
        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(AppAutoService.class, new Intent().putExtra("", "app-key")).create().startCommand(0, 1);

        assertEquals("app-key", AppTracker.getApiKey());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof AppExceptionHandler);
        // A cache root under the app's cache directory shows that the service initialised the
        // module cache.
        assertTrue(AppModuleCache.getCacheRoot().startsWith(app.getCacheDir().getAbsolutePath()));
        // the install request: the server's domains are hidden, so it ends in the network error
        Await.until(() -> ShadowLog.getLogsForTag("AppTracker").stream()
                .anyMatch(log -> log.msg.endsWith(AppConstants.MODULE_ERROR_NETWORK)));
    }

    @Test
    public void trackerServiceStopsOnceTheAppIsInstalled() {
        ServiceController<AppTrackerService> service = Robolectric.buildService(AppTrackerService.class,
                new Intent().putExtra("", "com.example.game")).create().startCommand(0, 7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // A result id of 0 means stopSelfResult has not been called, so the service keeps running
        // while the package is absent.
        assertEquals(0, shadowOf(service.get()).getStopSelfResultId());

        install("com.example.game");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Within 10 s of the install, the service stops itself with its own start id.
        assertEquals(7, shadowOf(service.get()).getStopSelfResultId());
    }

    @Test
    public void detectServiceTakesASecondAppWhileChecking() {
        // The two intents are handled one after the other, on service instances built separately.
        Robolectric.buildIntentService(AppDetectService.class, new Intent().putExtra("", "com.example.first"))
                .create().handleIntent();
        Robolectric.buildIntentService(AppDetectService.class, new Intent().putExtra("", "com.example.second"))
                .create().handleIntent();

        // One log line names both packages, so the second package joined the check that the first
        // one started.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("com.example.first=")
                && log.msg.contains("com.example.second=")));
    }

    @Test
    public void referrerBroadcastIsStored() {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("", "utm_source=test"));
        // Idling the main looper delivers the broadcast to the receiver registered for this
        // package.
        shadowOf(Looper.getMainLooper()).idle();

        // The receiver stores the referrer string in the app's shared preferences unchanged.
        assertEquals("utm_source=test", app.getSharedPreferences("", 0).getString("", null));
    }
}
