/*
 * Tests the static state of TPNEnvironmentBase, which every test shares: runtime events held until
 * a dispatcher is set, how launch notifications become event tables, and listener sets whose
 * changes wait while they are being iterated. Each LuaHost made here installs itself as the
 * current activity and as the runtime event dispatcher, and records every table it receives in its
 * events list. The listener test removes what it adds, so the static sets are left empty for later
 * tests.
 */
package plugin.tpnlibrarybase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TPNEnvironmentBaseTest {
    private static RuntimeEvent event(String name) {
        return new RuntimeEvent(name);
    }

    /**
     * The anonymous class captures type and messageId, which are effectively final parameters, so
     * any notification type can be fed in, including an invalid one.
     */
    private static DataNotification notification(int type, String messageId) {
        return new DataNotification() {
            public int getNotificationType() { return type; }
            public String getMessageId() { return messageId; }
        };
    }

    @Test
    public void runtimeEventsWaitForTheDispatcherThenArriveInOrder() {
        LuaHost host = new LuaHost(Robolectric.buildActivity(Activity.class).get());
        // The LuaHost constructor has just made the host the dispatcher, so it is cleared here to
        // make the next events wait.
        TPNEnvironmentBase.changeRuntimeEventDispatcher(null);
        assertTrue(TPNEnvironmentBase.dispatchRuntimeEvent(event("first")));
        assertTrue(TPNEnvironmentBase.dispatchRuntimeEvent(event("second")));
        assertEquals(0, host.events.size());
        TPNEnvironmentBase.changeRuntimeEventDispatcher(host);
        TPNEnvironmentBase.dispatchRuntimeEvent(event("third"));

        // Setting the dispatcher delivers the two held events before the third, so all three
        // arrive in the order they were sent.
        assertEquals(3, host.events.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(Arrays.asList("first", "second", "third").get(i), host.events.get(i).get("name"));
        }
    }

    @Test
    public void launchNotificationSendsItsTypeAndMessage() {
        LuaHost host = new LuaHost(Robolectric.buildActivity(Activity.class).get());
        TPNEnvironmentBase.dispatchLaunchNotificationEvent(notification(0, "m1"));
        TPNEnvironmentBase.dispatchLaunchNotificationEvent(notification(1, "m2"));

        // Type 0 becomes "local" and 1 becomes "remote". Map equality compares entries, so the
        // HashMap copy must hold exactly these three keys.
        assertEquals(Map.of("name", "_launchNotification", "type", "local", "messageId", "m1"), host.events.get(0));
        assertEquals(Map.of("name", "_launchNotification", "type", "remote", "messageId", "m2"), host.events.get(1));
    }

    @Test
    public void unknownNotificationTypeIsRefusedAndSendsNothing() {
        LuaHost host = new LuaHost(Robolectric.buildActivity(Activity.class).get());
        // Type 2 is neither local nor remote. The test expects the exception to come before any
        // table reaches the host.
        assertThrows(RuntimeException.class, () -> TPNEnvironmentBase.dispatchLaunchNotificationEvent(notification(2, "m")));
        assertEquals(0, host.events.size());
    }

    @Test
    public void listenersChangedWhileIteratedTakeEffectAfterwards() {
        TPNActivityListener a = new TPNActivityListener() { };
        TPNActivityListener b = new TPNActivityListener() { };
        TPNEnvironmentBase.registerActivityListeners(a);
        TPNEnvironmentBase.iteratingOverActivityListeners(true);
        TPNEnvironmentBase.registerActivityListeners(b);
        TPNEnvironmentBase.unregisterActivityListeners(a);
        // While iterating is on, registering b and unregistering a are held back, so the set still
        // reads {a}.
        assertEquals(new HashSet<>(Arrays.asList(a)), TPNEnvironmentBase.activityListeners);
        TPNEnvironmentBase.iteratingOverActivityListeners(false);
        // Turning iterating off applies the held changes, leaving {b}.
        assertEquals(new HashSet<>(Arrays.asList(b)), TPNEnvironmentBase.activityListeners);
        TPNEnvironmentBase.unregisterActivityListeners(b);

        // Permission listeners follow the same deferral rule with their own flag and set.
        TPNPermissionListener p = new TPNPermissionListener() { };
        TPNPermissionListener q = new TPNPermissionListener() { };
        TPNEnvironmentBase.registerPermissionListeners(p);
        TPNEnvironmentBase.iteratingOverPermissionListeners(true);
        TPNEnvironmentBase.registerPermissionListeners(q);
        TPNEnvironmentBase.unregisterPermissionListeners(p);
        assertEquals(new HashSet<>(Arrays.asList(p)), TPNEnvironmentBase.permissionListeners);
        TPNEnvironmentBase.iteratingOverPermissionListeners(false);
        assertEquals(new HashSet<>(Arrays.asList(q)), TPNEnvironmentBase.permissionListeners);
        TPNEnvironmentBase.unregisterPermissionListeners(q);
    }
}
