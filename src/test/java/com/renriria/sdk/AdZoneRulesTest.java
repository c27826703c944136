/*
 * Checks three behaviours. First, each refused request reports, in order, the code of the check it
 * fails. Second, AdZoneLogger prints a line when either the global level or its group's level
 * admits it. Third, clear on the shared AdZoneConfigurations restores WARNING and drops custom
 * keywords. The logger and clear tests act on the same object returned by sharedConfigurations, so
 * the logger test sets the global level back to WARNING at its end.
 */
package com.renriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdZoneRulesTest {

    @Test
    public void requestsAreRefusedWithTheFirstFailingChecksCode() throws Exception {
        BootPage page = new BootPage();
        Heard heard = new Heard();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // started, but the boot page has not answered yet
        BootPage.resetCore();
        AdZone.Start(RuntimeEnvironment.getApplication(), new Heard(), page.options());
        assertNull(AdZone.Interstitial(activity, "home", heard));

        // From here the core has booted, so each later refusal comes from a different check: a
        // null activity gives 30400, a request made off the main thread gives 30406, and a view
        // load with no active network gives 30600.
        page.start(new Heard());
        assertNull(AdZone.Interstitial(null, "home", heard));
        Thread background = new Thread(() -> AdZone.Rewarded(activity, "home", heard));
        background.start();
        // Waits up to 10 s so the background request's callback is already in the list when the
        // assertion runs.
        background.join(10_000);
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        new AdZoneView(activity).loadAd("zone", heard);
        // The first entry, 30405, belongs to the interstitial asked for before the boot page
        // answered; both start listeners are separate Heard objects, so only the refusals land in
        // this list.
        assertEquals(List.of("OnFailed 30405", "OnFailed 30400", "OnFailed 30406", "OnFailed 30600"), heard.calls);
    }

    @Test
    public void loggerPassesALevelUpToTheWiderOfTheGlobalAndTheGroupLevel() {
        List<String> console = new ArrayList<>();
        Handler.Callback callback = message -> {
            Map<?, ?> entry = (Map<?, ?>) message.obj;
            console.add(entry.get("level") + " " + entry.get("message"));
            return true;
        };
        AdZoneConfigurations configurations = AdZoneConfigurations.sharedConfigurations();
        configurations.registerCallback("privateCallbacks.consoleLogCallback", callback);
        configurations.setGlobalLogLevel(ELogLevel.WARNING);
        configurations.registerGroupForLogLevel("Chatty", ELogLevel.LOG);
        AdZoneLogger logger = AdZoneLogger.sharedLogger();

        logger.warning("Quiet", "kept");
        logger.info("Quiet", "dropped");
        // The lowercase "chatty" still matches the group registered as "Chatty", so group names
        // match regardless of case, while the printed line keeps the group name as it was passed.
        logger.log("chatty", "kept, the group is wider");
        logger.debug("Chatty", "dropped");
        configurations.setGlobalLogLevel(ELogLevel.OFF);
        logger.error("Quiet", "dropped");
        logger.error("Chatty", "kept");
        // With the global level OFF, only the Chatty group's LOG level lets errors through, and an
        // empty message is not printed at all.
        logger.error("Chatty", "");

        assertEquals(List.of("WARNING [WARNING - Quiet] kept", "LOG [LOG - chatty] kept, the group is wider",
                "ERROR [ERROR - Chatty] kept"), console);
        configurations.setGlobalLogLevel(ELogLevel.WARNING);
    }

    @Test
    public void clearPutsBackTheDefaultLevelAndForgetsTheKeywords() {
        AdZoneConfigurations configurations = AdZoneConfigurations.sharedConfigurations();
        configurations.initializeConfig(Map.of(AdZoneConfigurations.GLOBAL_LOG_LEVEL, ELogLevel.DEBUG,
                AdZoneConfigurations.KEYWORDS_GENDER, "female", AdZoneConfigurations.KEYWORDS_YOB, 1990));
        configurations.clear();
        assertEquals(ELogLevel.WARNING, configurations.getGlobalLogLevel());
        assertNull(configurations.getCustomKeywordValue(AdZoneConfigurations.KEYWORDS_GENDER));
        assertNull(configurations.getCustomKeywordValue(AdZoneConfigurations.KEYWORDS_YOB));
    }
}
