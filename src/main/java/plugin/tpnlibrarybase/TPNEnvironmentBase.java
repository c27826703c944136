/*
 * Holds process-wide static state shared by plugins: the current game activity, a legacy task
 * dispatcher, two listener registries and a runtime-event channel. The listener registries defer
 * changes made while a caller is iterating them, and apply those changes when iteration ends.
 * Runtime events are queued until a dispatcher callback is installed, then flushed in order, and
 * sent directly after that. Clearing the dispatcher starts a new queue.
 */
package plugin.tpnlibrarybase;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

abstract public class TPNEnvironmentBase {
    /**
     * Set by setCurrentActivity; runOnUiThread dereferences it, so it must be set before that call
     * or a NullPointerException follows.
     */
    private static GameActivityInterface currentActivity;
    private static TPNRuntimeTaskDispatcher taskDispatcher;
    /**
     * Holds events raised while no dispatcher is installed. It becomes null once a dispatcher
     * takes it over and is recreated when the dispatcher is cleared.
     */
    private static ArrayList<RuntimeEvent> pendingRuntimeEvents = new ArrayList<RuntimeEvent>();
    private static Callback runtimeEventDispatcher;

    public static void setCurrentActivity(GameActivityInterface activity) {
        currentActivity = activity;
    }

    public static GameActivityInterface getActivity() {
        return currentActivity;
    }
    
    public static void runOnUiThread(Runnable runnable) { 
        currentActivity.runOnUiThread(runnable); 
    }

    @Deprecated
    public static void setRuntimeTaskDispatcher(TPNRuntimeTaskDispatcher dispatcher) {
        taskDispatcher = dispatcher;
    }

    @Deprecated
    public static void dispatchTask(TPNRuntimeTask task) {
        // Without a dispatcher the task is dropped, and only an error log records it.
        if (taskDispatcher != null) {
            taskDispatcher.send(task);
        } else {
            Log.e("TPLibrary", "Calling dispatch task before initializing");
        }
    }
    
    
    /**
     * Both register methods share this one counter, so each registration of either kind gets a
     * distinct value. For example, registering an activity listener returns 0, then registering a
     * permission listener returns 1. It increments even when the listener is already in the set.
     */
    private static int requestCodeOffset = 0;
    protected static HashSet<TPNActivityListener> activityListeners = new HashSet<TPNActivityListener>();

    // Listeners that will be removed/activated after finishing iterating over activityListeners
    protected static HashSet<TPNActivityListener> pendingUnregisterActivityListeners = new HashSet<TPNActivityListener>();
    protected static HashSet<TPNActivityListener> pendingRegisterActivityListeners = new HashSet<TPNActivityListener>();
    private static boolean processingActivityListeners = false;

    public static int registerActivityListeners(TPNActivityListener listener) {
        // While a caller is iterating activityListeners, changes go to the pending sets so that
        // the set being iterated is not modified.
        if(!processingActivityListeners) {
            activityListeners.add(listener);
        } else {
            pendingRegisterActivityListeners.add(listener);
        }
        return requestCodeOffset++;
    }
    
    public static void unregisterActivityListeners(TPNActivityListener listener) {
        if(!processingActivityListeners) {
            activityListeners.remove(listener);
        } else {
            pendingUnregisterActivityListeners.add(listener);
        }
    }

    // Called before/after iterating over activity listeners
    protected static void iteratingOverActivityListeners(boolean flag) {
        // Callers pass true before looping over activityListeners and false after the loop; the
        // false call applies the deferred changes.
        processingActivityListeners = flag;
        if (processingActivityListeners == false) {
            // Make the changes to the active listeners
            if(!pendingUnregisterActivityListeners.isEmpty()) {
                // Removals are applied before additions, so a listener that is both unregistered
                // and registered during one iteration, in either order, ends up registered.
                activityListeners.removeAll(pendingUnregisterActivityListeners);
                pendingUnregisterActivityListeners.clear();
            }
            if(!pendingRegisterActivityListeners.isEmpty()) {
                activityListeners.addAll(pendingRegisterActivityListeners);
                pendingRegisterActivityListeners.clear();
            }
        }
    }
    
    private static boolean processingPermissionListeners = false;
    protected static HashSet<TPNPermissionListener> permissionListeners = new HashSet<TPNPermissionListener>();

    // Listeners that will be removed/activated after finishing iterating over permissionListeners
    protected static HashSet<TPNPermissionListener> pendingUnregisterPermissionListeners = new HashSet<TPNPermissionListener>();
    protected static HashSet<TPNPermissionListener> pendingRegisterPermissionListeners = new HashSet<TPNPermissionListener>();
            
    public static int registerPermissionListeners(TPNPermissionListener listener) {
        if(!processingPermissionListeners) {
            permissionListeners.add(listener);
        } else {
            pendingRegisterPermissionListeners.add(listener);
        }
        return requestCodeOffset++;
    }
    
    public static void unregisterPermissionListeners(TPNPermissionListener listener) {
        if(!processingPermissionListeners) {
            permissionListeners.remove(listener);
        } else {
            pendingUnregisterPermissionListeners.add(listener);
        }
    }
            
    /**
     * Uses the same deferral protocol as iteratingOverActivityListeners, here for the permission
     * listener sets.
     */
    public static void iteratingOverPermissionListeners(boolean flag) {
        processingPermissionListeners = flag;
        if (processingPermissionListeners == false) {
            // Make the changes to the active listeners
            if(!pendingUnregisterPermissionListeners.isEmpty()) {
                permissionListeners.removeAll(pendingUnregisterPermissionListeners);
                pendingUnregisterPermissionListeners.clear();
            }
            if(!pendingRegisterPermissionListeners.isEmpty()) {
                permissionListeners.addAll(pendingRegisterPermissionListeners);
                pendingRegisterPermissionListeners.clear();
            }
        }
    }

    private static String convertNotificationTypeToString(int notificationType) {
       // 0 maps to "local" and 1 to "remote". Any other value throws, which aborts
       // dispatchLaunchNotificationEvent before anything is dispatched.
       switch (notificationType) {
           case 0:
               return "local";
           case 1:
               return "remote";
           default:
               throw new RuntimeException("Unknown notificationType: " + notificationType);
       }
    }

    public static void dispatchLaunchNotificationEvent(DataNotification notification) {
        // The event carries "type" and "messageId" keys and takes the same queue-or-send path as
        // any other runtime event.
        RuntimeEvent event = new RuntimeEvent("_launchNotification");
        event.put("type", convertNotificationTypeToString(notification.getNotificationType()));
        event.put("messageId", notification.getMessageId());
        dispatchRuntimeEvent(event);
    }

    public static boolean dispatchRuntimeEvent(RuntimeEvent event) {
        // Locking on the class keeps the dispatcher check and the queue append atomic against
        // changeRuntimeEventDispatcher, so no event lands in a queue after it has been flushed.
        synchronized(TPNEnvironmentBase.class) {
            if (runtimeEventDispatcher != null) {
                runtimeEventDispatcher.invokeWithDirectly(event.asMap());
            } else if (pendingRuntimeEvents != null) {
                pendingRuntimeEvents.add(event);
            } else {
                // With neither a dispatcher nor a queue, the event is dropped and false is
                // reported.
                return false;
            }
            return true;
        }
    }

    public static void changeRuntimeEventDispatcher(Callback callback) {
        synchronized(TPNEnvironmentBase.class) {
            // Re-installing the same callback returns early, so no flush or queue reset happens.
            if (callback == runtimeEventDispatcher) {
                return;
            } else {
                runtimeEventDispatcher = callback;
                if (runtimeEventDispatcher == null) {
                    // Clearing the dispatcher starts an empty queue, so events raised from now on
                    // wait for the next callback.
                    pendingRuntimeEvents = new ArrayList<RuntimeEvent>();
                } else if (pendingRuntimeEvents != null) {
                    // Queued events are delivered in the order they were raised, then the queue is
                    // dropped so that later events go straight to the callback. Switching between
                    // two non-null callbacks finds no queue and flushes nothing.
                    for (RuntimeEvent event : pendingRuntimeEvents) {
                        runtimeEventDispatcher.invokeWithDirectly(event.asMap());
                    }
                    pendingRuntimeEvents = null;
                }
            }
        }
    }
}
