/*
 * Tests three helpers under Robolectric. The first is the crash handler, which saves a crash it
 * cannot report and, in both cases shown, passes it on to the default handler that was set before
 * it. The second is the logger, which drops debug lines unless logging is enabled but always
 * writes user messages. The third is the check for whether a package is installed. The tests
 * change the global default crash handler and the static log switch, so restore puts both back
 * after each test.
 */
package com.apptracker.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;


import com.apptracker.android.track.AppTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilJobsTest {

    /**
     * The files directory of this application is where saved crashes are written.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test replaces it, so restore can put
     * back the runner's own handler.
     */
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
        // The log switch is static, so turning it off here keeps one test's setting from reaching
        // the next test.
        AppLog.enableLog(false);
    }

    @Test
    public void crashIsSavedWhenItCannotBeReportedThenHandedOn() throws Exception {
        AppTracker.sync(app);
        List<Throwable> handedOn = new ArrayList<>();
        // The lambda stands in for the app's previous handler and records each throwable that is
        // handed to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        RuntimeException crash = new RuntimeException("boom");

        // the report goes to the hidden domains and fails, so the handler saves the crash
        new AppExceptionHandler(app, "app-key").uncaughtException(Thread.currentThread(), crash);

        // Saved crashes go under AppData/<key> in the files directory; here exactly one file is
        // expected, and its name starts with the key.
        String[] saved = new File(app.getFilesDir(), "AppData/app-key").list();
        assertEquals(1, saved.length);
        assertTrue(saved[0].startsWith("app-key"));
        // The same throwable object must arrive exactly once.
        assertEquals(List.of(crash), handedOn);

        // a file where its folder should be: the crash can be neither reported nor saved, and is still handed on
        assertTrue(new File(app.getFilesDir(), "AppData/other-key").createNewFile());
        // The handler must not throw here; the list growing to two entries shows that the same
        // crash reached the previous handler again.
        new AppExceptionHandler(app, "other-key").uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash, crash), handedOn);
    }

    @Test
    public void logsOnlyWhenEnabledButAlwaysForTheUser() {
        // Set explicitly, so the result does not rest on the switch's starting value.
        AppLog.enableLog(false);
        // ShadowLog keeps lines across calls, so earlier output is dropped first.
        ShadowLog.clear();
        AppLog.d("tag", "hidden");
        AppLog.ui("for the user");
        AppLog.enableLog(true);
        AppLog.d("tag", "shown");

        // Only the line written after enabling reaches the "tag" tag.
        assertEquals(1, ShadowLog.getLogsForTag("tag").size());
        assertEquals("shown", ShadowLog.getLogsForTag("tag").get(0).msg);
        // ui ignores the switch and logs under "AppTracker"; endsWith is used because the stored
        // message may carry text before the user's words.
        assertTrue(ShadowLog.getLogsForTag("AppTracker").stream().anyMatch(log -> log.msg.endsWith("for the user")));
    }

    @Test
    public void installCheckFindsOnlyInstalledPackages() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        // Registers the package with the shadow package manager so that the lookup can find it.
        shadowOf(app.getPackageManager()).installPackage(info);

        assertTrue(AppDeviceParamaters.isPackageInstalled(app, "com.example.game"));
        assertFalse(AppDeviceParamaters.isPackageInstalled(app, "com.example.other"));
        // Null and empty names give false rather than an exception.
        assertFalse(AppDeviceParamaters.isPackageInstalled(app, null));
        assertFalse(AppDeviceParamaters.isPackageInstalled(app, ""));
    }
}
