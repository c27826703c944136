// Stand-in for androidx.lifecycle:lifecycle-process (served only as an AAR): the app process's lifecycle, followed
// from its activities: created with the first, started while one is started, resumed while one is resumed.
// Activities that started before it was first asked for are not counted. An observer gets the events from when it is
// added.
package androidx.lifecycle;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;

public class ProcessLifecycleOwner implements LifecycleOwner {
    private static ProcessLifecycleOwner instance;
    private final Application app;
    private final ProcessLifecycle lifecycle = new ProcessLifecycle();
    private final HashSet<Activity> started = new HashSet<>();
    private final HashSet<Activity> resumed = new HashSet<>();

    private ProcessLifecycleOwner(Application app) {
        this.app = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                if (lifecycle.getCurrentState() == Lifecycle.State.INITIALIZED) lifecycle.moveTo(Lifecycle.State.CREATED);
            }

            public void onActivityStarted(Activity activity) {
                if (started.add(activity) && started.size() == 1) lifecycle.moveTo(Lifecycle.State.STARTED);
            }

            public void onActivityResumed(Activity activity) {
                if (resumed.add(activity) && resumed.size() == 1) lifecycle.moveTo(Lifecycle.State.RESUMED);
            }

            public void onActivityPaused(Activity activity) {
                if (resumed.remove(activity) && resumed.isEmpty()) lifecycle.moveTo(Lifecycle.State.STARTED);
            }

            public void onActivityStopped(Activity activity) {
                if (started.remove(activity) && started.isEmpty()) lifecycle.moveTo(Lifecycle.State.CREATED);
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    // one per application
    public static synchronized ProcessLifecycleOwner get() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new ProcessLifecycleOwner(app);
        }
        return instance;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    private class ProcessLifecycle extends Lifecycle {
        private final ArrayList<LifecycleEventObserver> observers = new ArrayList<>();
        private State state = State.INITIALIZED;

        // sends each event between the current state and the new one, as a lifecycle steps through them
        void moveTo(State target) {
            while (state != target) {
                Event event = state.compareTo(target) < 0 ? Event.upFrom(state) : Event.downFrom(state);
                state = event.getTargetState();
                for (LifecycleEventObserver observer : new ArrayList<>(observers)) {
                    observer.onStateChanged(ProcessLifecycleOwner.this, event);
                }
            }
        }

        @Override
        public void addObserver(LifecycleObserver observer) {
            observers.add((LifecycleEventObserver) observer);
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }
    }
}
