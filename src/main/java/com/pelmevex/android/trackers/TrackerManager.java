/*
 * Keeps a table from event name to the trackers registered for it, and postEvent queues one task
 * per tracker on a thread pool so the trackers run off the caller's thread. configure reads
 * tracker definitions from a JSON array, fills URL macros from Macros, and registers each tracker
 * under its trigger events. If no entry has type apptrak, configure also adds a built-in apptrak
 * tracker for every known event except OnTargeting. add accepts only names in EventNames. Callers
 * normally share one instance through getInstance, and setConfiguredInstance can replace it.
 */
package com.pelmevex.android.trackers;

import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.workflow.AdState;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackerManager implements Cloneable {

    public static final String TRACKERS_TAG = "TRACKERS";

    public static final String OnAdClosed = "OnAdClosed";
    public static final String OnAdProviderChange = "OnAdProviderChange";
    public static final String OnAdReady = "OnAdReady";
    public static final String OnAdRequested = "OnAdRequested";
    public static final String OnAdRewarded = "OnAdRewarded";
    public static final String OnAdShowing = "OnAdShowing";
    /**
     * The string value is "AdReturned", without the On prefix, so a trigger in the JSON must use
     * that spelling to reach this event.
     */
    public static final String OnAdReturned = "AdReturned";
    public static final String OnAdUnavailable = "OnAdUnavailable";
    public static final String OnBackPressed = "OnBackPressed";
    public static final String OnDestroyed = "OnDestroyed";
    public static final String OnInit = "OnInit";
    public static final String OnManifestLoaded = "OnManifestLoaded";
    public static final String OnMediationFailed = "OnMediationFailed";
    public static final String OnMediationRequested = "OnMediationRequested";
    public static final String OnMediationReturned = "OnMediationReturned";
    public static final String OnPause = "OnPause";
    public static final String OnResume = "OnResume";
    public static final String OnStarted = "OnStarted";
    public static final String OnTargeting = "OnTargeting";

    /**
     * Every event name that add accepts, filled once by the static block below; it also decides
     * which events receive the built-in apptrak tracker.
     */
    public static final HashSet<String> EventNames = new HashSet<String>();

    /**
     * Sets the core pool size, capped at EXECUTOR_MAX_POOL_SIZE: a 4-core device keeps 4 core
     * threads, a 12-core device keeps 8.
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private static final int EXECUTOR_MAX_POOL_SIZE = 8;

    private boolean onInitCalled = false;
    /**
     * Set once an apptrak tracker comes from the JSON or is built in; configure checks it so the
     * built-in one is added only when the JSON supplied none.
     */
    private boolean hasAppTrak;
    private ThreadPoolExecutor threadPoolExecutor;
    private LinkedBlockingQueue linkedBlockingQueue;
    /**
     * Apptrak template URL, taken from the first apptrak entry in configure, from the built-in
     * template, or from setURL; it is stored before macro substitution.
     */
    private String URL;
    /**
     * Maps each event name to its trackers in registration order; one Tracker object can sit in
     * several lists when it has several triggers.
     */
    public Hashtable<String, ArrayList<Tracker>> events = new Hashtable<String, ArrayList<Tracker>>();

    private static TrackerManager singleton;

    static {
        EventNames.add(OnInit);
        EventNames.add(OnStarted);
        EventNames.add(OnResume);
        EventNames.add(OnPause);
        EventNames.add(OnAdRequested);
        EventNames.add(OnAdReturned);
        EventNames.add(OnMediationRequested);
        EventNames.add(OnMediationReturned);
        EventNames.add(OnMediationFailed);
        EventNames.add(OnAdReady);
        EventNames.add(OnAdShowing);
        EventNames.add(OnAdClosed);
        EventNames.add(OnAdRewarded);
        EventNames.add(OnDestroyed);
        EventNames.add(OnManifestLoaded);
        EventNames.add(OnAdProviderChange);
        EventNames.add(OnAdUnavailable);
        EventNames.add(OnBackPressed);
        EventNames.add(OnTargeting);
    }

    public TrackerManager() {
        onInitCalled = false;
        linkedBlockingQueue = new LinkedBlockingQueue();
        // One core thread per processor, at most EXECUTOR_MAX_POOL_SIZE. The queue is unbounded, so
        // once the core threads are busy, new tasks wait in the queue instead of starting extra threads.
        threadPoolExecutor = new ThreadPoolExecutor(Math.min(NUMBER_OF_CORES, EXECUTOR_MAX_POOL_SIZE), EXECUTOR_MAX_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, linkedBlockingQueue);
    }

    /**
     * Builds one tracker from the template and registers that same instance under every event
     * except OnTargeting. Any exception, such as one from URL encoding, is logged and leaves
     * hasAppTrak false.
     */
    private void addAppTrak() {
        try {
            this.URL = "https://metrics.example/v2/metrics/?adsvrLineItemID=%LINE_ITEM_ID%&adsvrAdvertiserID=%ADVERTISER_ID%&adsvrOrderID=%ORDID%&adsvrCreativeID=%CRID%&adsvrPropertyAdUnit=%PROPERTY%&adsvrZoneAdUnit=%ZONE%&mbrixAppKey=%APP_ID%&mbrixDeviceID=%DEVICE_ID%&mbrixVideoDuration=%VIDEO_DURATION%&mbrixHost=%DFP_URL%&mbrixSDKVersion=%SDK_VERSION%&mbrixSDKBuild=%SDK_BUILD_VERSION%&mbrixOS=%OS%&mbrixPlatform=%PLATFORM%&mbrixAction=%EVENT_NAME%&mbrixClientTimeStamp=%TIME_STAMP%&mbrixClientWidth=%SCREEN_WIDTH%&mbrixClientHeight=%SCREEN_HEIGHT%&mbrixAppSession=%SESSION_ID%&mbrixValue=%VALUE%";

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "%USER_AGENT%");
            String t = this.URL;
            Macros macros = Macros.getInstance();
            // Each static macro placeholder is replaced: a null value removes the placeholder, and
            // any other value is UTF-8 URL-encoded first, so "a b&c" becomes "a+b%26c".
            // Placeholders not in STATIC_FIELDS stay in the URL as they are.
            for (String queryParam : Macros.STATIC_FIELDS) {
                String queryVal = macros.get(queryParam);
                if (queryVal == null) {
                    t = t.replace(queryParam, "");
                } else {
                    queryVal = URLEncoder.encode(queryVal, "UTF-8");
                    t = t.replace(queryParam, queryVal);
                }
            }
            // Built-in headers hold only a User-Agent placeholder, and do-not-track suppression is
            // off for this tracker.
            Tracker tracker = new Tracker("apptrak", t, headers, false);

            for (String eventName : EventNames) {
                if (!eventName.equals(TrackerManager.OnTargeting)) { //Exclude apptrak for OnTargeting event
                    this.add(eventName, tracker);
                }
            }
            this.hasAppTrak = true;
        } catch (Exception ex) {
            Loggy.log(TRACKERS_TAG, "problem encountered processing tracker", ex);
        }
    }

    /**
     * Creates the shared instance on first use; synchronized so that concurrent first calls get
     * the same object.
     */
    public static synchronized TrackerManager getInstance() {
        if (singleton == null) {
            singleton = new TrackerManager();
        }
        return singleton;
    }

    /**
     * Behaves the same as getInstance: it returns the existing shared instance and creates one
     * only when none exists.
     */
    public static synchronized TrackerManager newInstance() {
        if (singleton == null) {
            singleton = new TrackerManager();
        }
        return singleton;
    }

    /**
     * Later getInstance calls return this manager; passing null makes the next call build a fresh,
     * empty one.
     */
    public static synchronized void setConfiguredInstance(TrackerManager manager) {
        singleton = manager;
    }

    /**
     * Unknown event names are logged and dropped rather than stored. Duplicates are not checked,
     * so adding the same tracker twice makes it fire twice per event.
     */
    public void add(String eventName, Tracker tracker) {
        if (!EventNames.contains(eventName)) {
            Loggy.log(TRACKERS_TAG, "undefined event name " + eventName + ". Not registering tracker " + tracker.getType());
            return;
        }
        ArrayList<Tracker> trackers = this.events.get(eventName);
        if (trackers == null) {
            trackers = new ArrayList<Tracker>();
            this.events.put(eventName, trackers);
        }

        Loggy.log(TRACKERS_TAG, "adding tracker with url " + tracker.getTemplatedURL() + " at event " + eventName);

        trackers.add(tracker);
    }

    /**
     * Each entry is handled in its own try, so a malformed one, such as one missing url, method or
     * triggers, is logged and skipped while the rest still load. The built-in apptrak tracker is
     * considered only after the loop.
     */
    public void configure(JSONArray trackers) {
        for (int i = 0; i < trackers.length(); i++) {
            try {
                JSONObject obj = trackers.getJSONObject(i);
                String type = obj.getString("tracker_type");
                // Only the first apptrak entry sets URL. This runs before the method check, so an
                // apptrak entry with a non-GET method still counts and keeps the built-in tracker
                // from being added.
                if (!this.hasAppTrak && type.equals("apptrak")) {
                    this.hasAppTrak = true;
                    this.URL = obj.getString("url");
                }

                // retrieve tracker vars
                String url = obj.getString("url");
                String method = obj.getString("method");
                boolean noSendOnDoNotTrack = false;
                if (obj.has("no_send_on_do_not_track")) noSendOnDoNotTrack = obj.getBoolean("no_send_on_do_not_track");

                // Notify problem if the method is not a GET
                if (!"GET".equalsIgnoreCase(method)) {
                    Loggy.log(TRACKERS_TAG, "unsupported method " + method + " received for tracker " + type);
                    continue;
                }

                // If we have headers, then lets add them in
                Map<String, String> headers = null;
                if (obj.has("header")) {
                    // Header values are read as strings; an entry with no header object gives the
                    // tracker null headers.
                    headers = new Hashtable<String, String>();
                    JSONObject headerObj = obj.getJSONObject("header");
                    Iterator<String> headerKeys = headerObj.keys();
                    while (headerKeys.hasNext()) {
                        String headerKey = headerKeys.next();
                        headers.put(headerKey, headerObj.getString(headerKey));
                    }
                }

                // Go through and replace the url vars
                Macros macros = Macros.getInstance();
                // Same substitution as in addAppTrak, using the Macros values current at configure
                // time.
                for (String queryParam : Macros.STATIC_FIELDS) {
                    String queryVal = macros.get(queryParam);
                    if (queryVal == null) {
                        url = url.replace(queryParam, "");
                    } else {
                        queryVal = URLEncoder.encode(queryVal, "UTF-8");
                        url = url.replace(queryParam, queryVal);
                    }
                }
                Loggy.tracker("Tracker URL " + url);

                // One tracker object is registered under every trigger event; a trigger naming an
                // event outside EventNames is logged and skipped by add.
                Tracker tracker = new Tracker(type, url, headers, noSendOnDoNotTrack);
                JSONArray triggers = obj.getJSONArray("triggers");
                for (int j = 0; j < triggers.length(); j++) {
                    JSONObject trigger = triggers.getJSONObject(j);
                    add(trigger.getString("event"), tracker);
                }

            } catch (Exception ex) {
                Loggy.log(TRACKERS_TAG, "problem encountered processing tracker", ex);
            }
        }
        if (!this.hasAppTrak) {
            addAppTrak();
        }
    }

    /**
     * Get the app tracking url.
     */
    public String getURL() {
        return this.URL;
    }

    /**
     * Queues one task per tracker and returns before any of them runs. The state is cloned once
     * and all tasks share that clone, so field assignments on the original made afterwards don't
     * reach them; if cloning fails, nothing is posted.
     */
    public void postEvent(final String event, final String value, AdState state) {
        final ArrayList<Tracker> list = events.get(event);

        if (list == null) {
            Loggy.log(TRACKERS_TAG, "no trackers set for event " + event);
            return;
        }

        AdState clonedState = null;
        try {
            if (state != null) {
                clonedState = (AdState) state.clone();
            }
            for (final Tracker tracker : list) {
                final AdState finalClonedState = clonedState;
                threadPoolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Throwable is caught and logged so that a failing tracker doesn't
                        // propagate out of its pool task.
                        try {
                            Loggy.tracker("TRACKER " + tracker.getType());
                            tracker.postEvent(event, value, Macros.getInstance(), finalClonedState); //Pass cloned state to tracker
                        } catch (Throwable e) {
                            Loggy.log(TRACKERS_TAG, "problem encountered dispatching tracking event ", e);
                        }
                    }
                });
            }
        } catch (CloneNotSupportedException e) {
            Loggy.log(TRACKERS_TAG, "unable to duplicate ad state object for trackers. not posting events", e);
        }
    }

    /**
     * Set the app tracking url.
     * @param u the url
     */
    public void setURL(String u) {
        this.URL = u;
    }
}
