/*
 * Runs as an Android service that takes string actions sent through startService, gathers device
 * facts, starts a manifest manager and loads ads per zone, reporting progress as local broadcasts.
 * Device facts are kept in static fields so other classes read them through static getters; these
 * include carrier, connection, screen, app info, location, permissions, user agent and a device
 * id. A device-init action gathers these facts, then an AsyncTask looks up the id and, once it
 * finishes, starts the manifest manager. Later init-ad actions run downloadAd on a thread pool: it
 * fetches the ad, fills tracking macros, tries a POST mediation source when the manifest has one,
 * and otherwise hands the response to a workflow chosen by its type. Ad states live in static maps
 * keyed by zone, shared by every caller and guarded by synchronized blocks.
 */
package com.pelmevex.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelmevex.android.AdvertisingIdClient;
import com.pelmevex.android.GPSHelper;
import com.pelmevex.android.service.geography.Address;
import com.pelmevex.android.service.impl.DeviceManagerImpl;
import com.pelmevex.android.service.impl.Fetcher;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.manifest.MediationSource;
import com.pelmevex.android.service.manifest.VastAdSource;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.AdSourceProvider;
import com.pelmevex.android.service.mdos.network.DeviceManager;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.service.mdos.network.StorageManager;
import com.pelmevex.android.service.scripting.ScriptManager;
import com.pelmevex.android.trackers.Macros;
import com.pelmevex.android.trackers.TrackerManager;
import com.pelmevex.android.workflow.AdLoadRequestEvent;
import com.pelmevex.android.workflow.AdState;
import com.pelmevex.android.workflow.AdStateFactory;
import com.pelmevex.android.workflow.PelmeVexRuntime;
import com.pelmevex.android.workflow.MediationFailed;
import com.pelmevex.android.workflow.VastWorkflow;
import com.pelmevex.android.workflow.Workflow;
import com.pelmevex.android.workflow.WorkflowRegistry;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;

/**
 * Static state outlives any one service object: the constructor overwrites instance and
 * socialVars, while the other static fields keep values from earlier runs until they are set
 * again.
 */
public class PelmeVexService extends Service{
    /**
     * Set by the constructor. Static helpers such as getManifestManager, setAdState and
     * notifyAdFailed reach the running service through it; getManifestManager returns null and
     * setAdState stores nothing while it is null.
     */
    public static PelmeVexService instance;

    /**
     * Cached pool created in the constructor; each init-ad action runs downloadAd on it, so
     * network work stays off the thread that delivers onStartCommand.
     */
    private ExecutorService executorService;

    /**
     * Capture group 1 is the quoted text of an html comment such as <!-- type = "video" -->, which
     * becomes the ad type.
     */
    private static final String AD_TYPE_REGEX = "<!--\\s*type\\s*=\\s*\"(.*)\"\\s*-->";
    /**
     * A response whose type equals this value is turned into a default state and reported through
     * notifyAdFailed rather than run by a workflow.
     */
    private static final String DEFAULT_TYPE = "default";
    /**
     * Group 1 captures the quoted value after adid; for example "adid" : "123" gives 123. The lazy
     * group stops at the first closing quote, and the result is used as the line item id.
     */
    private static final String LINE_ID_MATCHER_PATTERN ="adid\"\\s*:\\s*\"(.*?)\"";
    /**
     * Same shape keyed on euui; the captured value is used as the order id.
     */
    private static final String ORDER_ID_MATCHER_PATTERN ="euui\"\\s*:\\s*\"(.*?)\"";
    /**
     * Keyed on crid for the creative id; this group is greedy, so it runs to the last quote on the
     * line.
     */
    private static final String CREATIVE_ID_MATCHER_PATTERN = "crid\"\\s*:\\s*\"(.*)\"";
    /**
     * Keyed on advertiserID for the advertiser id.
     */
    private static final String ADVERTISER_ID_PATTERN="advertiserID\"\\s*:\\s*\"(.*?)\"";



    /**
     * Set from outside through setAddress; getPublicIpAddress reads its ipAddress field.
     */
    private static Address address;
    /**
     * Written only through setDeviceId, which stores a fixed value instead while isMbcdBool is
     * true.
     */
    private static String deviceId;
    /**
     * Set by setLocation and read by checkDevicePermissions to add the geo feature, so setLocation
     * has to run first.
     */
    private static boolean geolocation;
    private static boolean camera;
    private static boolean vibrate;
    private static boolean calendar;

    /**
     * Pixel size of the default display, recorded by setScreenSize.
     */
    private static int width, height;
    /**
     * Zero when there is no location permission or no last known location, or when isMbcdBool was
     * true as the setter ran.
     */
    private static double longitude, latitude;
    /**
     * connection is one of None, WiFi or Carrier; carrier is the network operator name, or
     * no-carrier when that name is empty.
     */
    private static String connection, carrier;
    private static String appId;
    /**
     * Used by getScreenOrientation, isTablet and the mediation POST; it is set only through
     * setLoadedContext, so those calls need a caller to set it first.
     */
    private static Context loadedContext;
    private static String serverUrl;
    private static String screenSize;
    private static String userAgent;
    /**
     * Static, so the version line is logged once per process rather than once per start command.
     */
    private static boolean versionLogged = false;
    /**
     * Either built from device permissions in checkDevicePermissions or replaced by
     * setAdditionalTargetingFeatures.
     */
    private static Map<String, String> additionalTargetingFeatures;
    private static Map<String, String> additionalTargetingKeywords;
    /**
     * Built once per service object in the constructor from two random hex strings.
     */
    private static String sessionId;

    private static String appVersion;
    private static String appDisplayName;
    private static String appBundle;
    private static String externalIp;
    /**
     * Holds only the String values of the last set-social-vars bundle; volatile so that a map
     * replaced by the constructor is seen by other threads that read it through getSocialVars.
     */
    private static volatile HashMap<String, String> socialVars;

    private static boolean mbcdBool;
    /**
     * Records how the device id was obtained: 1 from GPSHelper, 2 from the advertising id client,
     * 3 from ANDROID_ID. It stays 0 until the id lookup ends.
     */
    private static int idMethod;
    /**
     * Limit-ad-tracking flag stored alongside the id; forced to false whenever the id falls back
     * to ANDROID_ID.
     */
    private static boolean advertisingOptOutEnabled;
    /**
     * Returned from onBind so bound clients can reach this object through getService.
     */
    private final IBinder binder = new PelmeVexServiceBinder();
    /**
     * Assigned in initManifestManager from the device manager, then stopped and cleared in
     * onDestroy; volatile because it is read from static helpers on other threads.
     */
    private volatile ManifestManager manager;
    private volatile DeviceManager deviceManager;
    /**
     * Holds one ad state per zone; putting a second state for the same zone replaces the first.
     * The synchronized blocks around it make each compound step act as one relative to the others:
     * iteration with clear, purging by key, and filtered copies.
     */
    private static ConcurrentHashMap<String, AdState> adStateByZone = new ConcurrentHashMap<String, AdState>();
    /**
     * Ad states registered for listeners, keyed by zone; getAdStateListners returns those that are
     * loaded or failed.
     */
    private static ConcurrentHashMap<String,AdState> adStateListenerMap = new ConcurrentHashMap<String,AdState>();
    /**
     * Each of these two maps holds at most one key and serves as a flag: non-empty means init or
     * start has been recorded.
     */
    private static ConcurrentHashMap<String,Boolean> initListenerMap = new ConcurrentHashMap<String,Boolean>();
    private static ConcurrentHashMap<String,Boolean> startedListenerMap = new ConcurrentHashMap<String,Boolean>();

    /**
     * Starts the service with this action; onStartCommand passes it to handleAction. A null
     * context does nothing.
     */
    public static final void action(Context ctx, String action) {
        if(ctx != null) {
            Intent intent = new Intent(ctx, PelmeVexService.class);
            intent.setAction(action);
            ctx.startService(intent);
        }
    }
    /**
     * Same as above but with extras, which handleAction passes on, such as server-url, app-id and
     * loggy for device-init.
     */
    public static final void action(Context ctx, String action, Bundle bdl) {
        if(ctx != null) {
            Intent intent = new Intent(ctx, PelmeVexService.class);
            intent.setAction(action);
            intent.putExtras(bdl);
            ctx.startService(intent);
        }
    }

    /**
     * Must be given the same receiver object that was registered, so the local broadcast manager
     * can remove it.
     */
    public static final void unregisterBroadcastReceiver(Context ctx, BroadcastReceiver br) {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(br);
    }

    /**
     * Subscribes the receiver to twelve action names. notify and notifyError send broadcasts on
     * the same local broadcast manager with the notification name as the action, so only receivers
     * in this process get them.
     */
    public static final void registerBroadcastReceiver(Context ctx, BroadcastReceiver br) {
        IntentFilter ifi = new IntentFilter();

        ifi.addAction("device-initialized");
        ifi.addAction("engine-started");
        ifi.addAction("engine-stopped");
        ifi.addAction("ad-initialized");
        ifi.addAction("ad-did-load");
        ifi.addAction("ad-did-fail");
        ifi.addAction("ad-ready");
        ifi.addAction("ad-enter-background");
        ifi.addAction("ad-enter-foreground");
        ifi.addAction("app-paused");
        ifi.addAction("app-resumed");
        ifi.addAction("error");

        LocalBroadcastManager.getInstance(ctx).registerReceiver(br, ifi);
    }

    /**
     * Depends on isTablet, so the loaded context has to be set.
     */
    public static String deviceTypeName() {
        if (isTablet()) {
            return "AndroidTablet";
        } else {
            return "AndroidPhone";
        }
    }

    /**
     * Keyed by zone, so a later state for the same zone replaces the earlier one.
     */
    public static void addAdStateForListener(AdState as) {
        synchronized (adStateListenerMap) {
            adStateListenerMap.put(as.getZone(), as);
        }
    }

    /**
     * Removes by the state's zone, so whatever state is now stored under that zone is removed, not
     * only this object.
     */
    public static void removeAdStateForListener(AdState as) {
        synchronized (adStateListenerMap) {
            if (adStateListenerMap.containsKey(as.getZone())) {
                adStateListenerMap.remove(as.getZone());
            }
        }
    }

    /**
     * Copies out, under the lock, every non-null listener state that is loaded or failed; the
     * returned list is a snapshot that later map changes do not alter.
     */
    public static ArrayList<AdState> getAdStateListners() {
        Loggy.service("getClosedControllers");
        ArrayList<AdState> Listners = new ArrayList<AdState>();
        synchronized (adStateListenerMap) {
            Collection<AdState> collection = adStateListenerMap.values();
            for (AdState as : collection) {
                if (as == null) {
                    continue;
                }
                if (as.isLoaded() || as.isFailed()) {
                    Listners.add(as);
                }
            }
        }
        return Listners;
    }

    public static boolean canTakePhoto() {
        return camera;
    }

    public static boolean canVibrate() {
        return vibrate;
    }

    public static boolean canWriteCalendar() {
        return calendar;
    }

    public static String getCarrier() {
        return carrier;
    }

    /**
     * Returns an empty string instead of null before device-init stores an app id.
     */
    public static String getAppId() {
        if (appId != null) {
            return appId;
        } else {
            return "";
        }

    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getAppDisplayName() {
        return appDisplayName;
    }

    public static String getAppBundle() {
        return appBundle;
    }

    /**
     * Snapshot of the ad states whose isClosed is true; purgeClosedControllers removes that same
     * set from the map.
     */
    public static ArrayList<AdState> getClosedControllers() {
        Loggy.service( "getClosedControllers");

        ArrayList<AdState> closed = new ArrayList<AdState>();

        synchronized (adStateByZone) {
            Collection<AdState> collection = adStateByZone.values();

            for (AdState as : collection) {
                if (as == null) {
                    continue;
                }
                if (as.isClosed()) {
                    closed.add(as);
                }
            }
        }

        return closed;
    }

    /**
     * Snapshot of states that report a rewarded confirmation; the states stay in the map.
     */
    public static ArrayList<AdState> getRewardedControllers() {
        ArrayList<AdState> rewarded = new ArrayList<AdState>();

        synchronized (adStateByZone) {
            Collection<AdState> collection = adStateByZone.values();

            for (AdState as : collection) {
                if (as == null) {
                    continue;
                }
                if (as.hasRewardedConfirmation()) {
                    rewarded.add(as);
                }
            }
        }

        return rewarded;
    }

    public static String getConnectionType() {
        return connection;
    }

    public static String getStoredDeviceId() {
        return deviceId;
    }

    public static String getScreenSize() {
        return screenSize;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    /**
     * Builds a fresh map on each call, so callers may change it. On a device with release 9, for
     * example, the os entry reads android9. Carrier, connect and deviceid stay null until
     * device-init and the id lookup have set them.
     */
    public static Map<String, String> getKeywords() {
        Map<String, String> map = new HashMap<String, String>();

        map.put("carrier", getCarrier());
        map.put("device", Build.MODEL);
        map.put("os", "android" + Build.VERSION.RELEASE);
        map.put("connect", getConnectionType());
        map.put("manu", Build.MANUFACTURER);
        map.put("lang", Locale.getDefault().getLanguage());
        map.put("sdk", "1.8.2");
        map.put("deviceid", getStoredDeviceId());
        return map;
    }

    public static double getLongitude() {
        return longitude;
    }

    public static double getLatitude() {
        return latitude;
    }
    /**
     * Any orientation other than portrait, including undefined or square, is reported as
     * landscape. Needs setLoadedContext to have run.
     */
    public static String getScreenOrientation() {
        int orientation = getLoadedContext().getResources().getConfiguration().orientation;
        String o = orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
        return o;

    }

    /**
     * Null when no service object exists yet or before initManifestManager has assigned a manager.
     */
    public static ManifestManager getManifestManager() {
         if (instance == null) {
            return null;
       }

        return instance.manager;
    }

    /**
     * Returns null when no state has been stored for the zone.
     */
    public static AdState getByZone(String zone) {
        synchronized (adStateByZone) {
            return adStateByZone.get(zone);
        }
    }

    /**
     * Masks the screen layout down to its size class and counts a value of 4 or
     * SCREENLAYOUT_SIZE_LARGE as a tablet; smaller or undefined size classes give false.
     */
    public static boolean isTablet() {
        Context context = getLoadedContext();

        boolean xlarge =
                ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                        4);
        boolean large = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        if (xlarge || large) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks up the device id in the background, then starts the manifest manager from
     * onPostExecute.
     */
    private class GetDeviceIdThenManifest extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {



            // Tries three sources in order: GPSHelper (idMethod 1), then up to three calls to the
            // advertising id client (idMethod 2), then ANDROID_ID (idMethod 3). Any exception
            // along the way jumps to the ANDROID_ID fallback with opt-out false.
            try{
                GPSHelper gps = new GPSHelper();
                if(gps.getIdThread(getApplicationContext())){
                    PelmeVexService.setDeviceId(gps.getId());
                    PelmeVexService.advertisingOptOutEnabled = gps.getFlag();
                    PelmeVexService.idMethod=1;
                }
                else {
                    boolean advIdSuccess = false;
                    // Each try stores the id before checking it, so a failed try leaves the last
                    // returned value in place until the fallback overwrites it.
                    for(int x = 0; x < 3; x++){
                        AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                        PelmeVexService.setDeviceId(adInfo.getId());
                        PelmeVexService.advertisingOptOutEnabled = adInfo.isLimitAdTrackingEnabled();

                        // A null id or the literal string null counts as failure. While isMbcdBool
                        // is true, setDeviceId stores a fixed value, so the first try already
                        // succeeds.
                        if(PelmeVexService.getStoredDeviceId() == null || PelmeVexService.getStoredDeviceId().equals("null")) {
                            advIdSuccess = false;
                        }
                        else{
                            advIdSuccess = true;
                            break;
                        }
                    }
                    if(advIdSuccess){
                        PelmeVexService.idMethod=2;
                    }
                    else{
                        PelmeVexService.setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                        PelmeVexService.advertisingOptOutEnabled = false;
                        PelmeVexService.idMethod=3;
                    }

                }

            }catch(Exception e){
                // Same as the last-resort branch above, so the id and idMethod are set even when a
                // lookup throws.
                PelmeVexService.setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                PelmeVexService.advertisingOptOutEnabled = false;
                PelmeVexService.idMethod=3;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            // This runs after the id lookup, so the manifest request starts only once an id is
            // stored. A failure gets one retry 3 s later, posted to the thread that runs
            // onPostExecute (the main thread) rather than sleeping on it; a second failure is only
            // logged.
            try {
                initManifestManager(PelmeVexService.serverUrl,PelmeVexService.appId);
            } catch (final Exception e) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            initManifestManager(PelmeVexService.serverUrl,PelmeVexService.appId);
                        } catch (Exception e1) {
                            Loggy.service("initManifestManager failed", e);
                        }
                    }
                }, 3000);
               
            }
        }
    }

    /**
     * Bound clients call getService to reach this service object directly.
     */
    public class PelmeVexServiceBinder extends Binder {
        PelmeVexService getService() {
            return PelmeVexService.this;
        }
    }

    /**
     * Registers three function classes with the script manager under one name, posts OnStarted to
     * the tracker, sets the flag read by hasStarted and broadcasts engine-started. It returns true
     * in every case.
     */
    private boolean engineStart() {
        ScriptManager.getInstance().register("pelmevex", Logger.class);
        ScriptManager.getInstance().register("pelmevex", DelegateFuncs.class);
        ScriptManager.getInstance().register("pelmevex", VideoFuncs.class);

        // send call for tracking the start
        TrackerManager.getInstance().postEvent("OnStarted", "", null);
        PelmeVexService.setHasStarted();
        notify("engine-started", new Bundle());
        return true;
    }

    /**
     * Spreads Math.random over the whole long range: (r - 0.5) times about 2^64 lies between about
     * -2^63 and 2^63. %08X pads to at least eight hex digits, and a negative long prints as
     * sixteen digits of its two's complement, so the length falls between eight and sixteen
     * characters.
     */
    private String createRandomLongHexString() {
        String partialSessionID = String.format("%08X", (long) ((Math.random() - 0.5) * ((double) Long.MAX_VALUE
                - (double) Long.MIN_VALUE)));
        Loggy.service( "partial session id created: " + partialSessionID);
        return partialSessionID;
    }



    /**
     * Sets logging, checks storage, records app id and server url, gathers device facts and then
     * starts the id lookup. Without an SD card it stops the engine, broadcasts
     * SD_CARD_NOT_AVAILABLE and returns before storing anything.
     */
    private void deviceInit(String serverUrl, String appId, boolean enableLoggy) {
        if (enableLoggy) {
            Loggy.showAll();
        } else {
            Loggy.hideAll();
        }

        if (!Utils.isSdCardPresent()) {
            engineStop();
            notifyError(Errors.SD_CARD_NOT_AVAILABLE, "SD card is not mounted");
            return;
        }

        PelmeVexService.appId = appId;
        PelmeVexService.serverUrl = serverUrl;
        // An empty operator name is stored as no-carrier.
        carrier = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        if (carrier.equals("")) {
            carrier = "no-carrier";
        }
        setConnectionType();
        setScreenSize();
        setAppInfo();
        // setLocation must precede checkDevicePermissions, which reads the geolocation flag set
        // here when building the feat list.
        setLocation();
        checkDevicePermissions();
        setUserAgent();

        // The device manager is assigned before the AsyncTask starts, since initManifestManager in
        // onPostExecute reads it and skips setup when it is null.
        deviceManager = DeviceManagerImpl.getInstance(this);
        new GetDeviceIdThenManifest().execute();
    }

    /**
     * Records whether VIBRATE and WRITE_CALENDAR are granted and whether any activity handles
     * image capture, then builds the feat targeting value from these flags plus geolocation.
     */
    public void checkDevicePermissions() {
        PackageManager pm = getPackageManager();
        int hasVibratePerm = pm.checkPermission(android.Manifest.permission.VIBRATE, getPackageName());
        if (hasVibratePerm == PackageManager.PERMISSION_GRANTED) {
            vibrate = true;
        } else {
            vibrate = false;
        }

        int hasCalendarPerm = pm.checkPermission(android.Manifest.permission.WRITE_CALENDAR, getPackageName());
        if (hasCalendarPerm == PackageManager.PERMISSION_GRANTED) {
            calendar = true;
        } else {
            calendar = false;
        }

        final Intent imageCaptureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        if (imageCaptureIntent.resolveActivity(getPackageManager()) != null) {
            camera = true;
        } else {
            camera = false;
        }

        ArrayList<String> features = new ArrayList<String>();
        if (geolocation) {
            features.add("geo");
        }
        if (calendar) {
            features.add("cal");
        }
        if (camera) {
            features.add("cam");
        }
        if (vibrate) {
            features.add("vib");
        }

        // With no features the targeting map becomes null, one feature is stored alone, and
        // several are joined with commas in the order geo, cal, cam, vib. For example, geo and cam
        // give feat=geo,cam.
        if (features.size() == 0) {
            PelmeVexService.additionalTargetingFeatures = null;
            return;
        }
        PelmeVexService.additionalTargetingFeatures = new HashMap<String, String>();
        if (features.size() == 1) {
            PelmeVexService.additionalTargetingFeatures.put("feat", features.get(0));
            return;
        }

        StringBuffer all = new StringBuffer();
        for (int i = 0; i < features.size() - 1; i++) {
            all.append(features.get(i));
            all.append(",");
        }
        all.append(features.get(features.size() - 1));

        PelmeVexService.additionalTargetingFeatures.put("feat", all.toString());

    }

    /**
     * Runs on a new thread: removeAll notifies and drops every ad state, engine-stopped is
     * broadcast, then the service stops itself.
     */
    public void engineStop() {
        Loggy.service("engineStop()");
        new Thread(new Runnable() {
            @Override
            public void run() {
                removeAll();
                PelmeVexService.this.notify("engine-stopped", new Bundle());
                stopSelf();
            }
        }).start();
    }

    /**
     * True when a network is connected or still connecting; false when there is no active network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches on the action string; an unknown action is only logged. The bundle may be null,
     * as for the engine-start that onStartCommand sends when the intent is null, so only branches
     * that need extras read it.
     */
    private void handleAction(String action, final Bundle data) {
        Loggy.service("handleAction:" + action);

        if (action.equals("device-init")) {
            Loggy.service("ACTION_DEVICE_INIT");
            // The three keys are removed after use so the bundle no longer carries them.
            deviceInit(data.getString("server-url"),data.getString("app-id"),
                    data.getBoolean("loggy",false));
            data.remove("server-url");
            data.remove("app-id");
            data.remove("loggy");
        } else if (action.equals("engine-start")) {
            Loggy.service("ACTION_ENGINE_START");
            engineStart();
        } else if (action.equals("engine-stop")) {
            engineStop();
        } else if (action.equals("set-social-vars")) {
            setSocialVars(data);
        } else if (action.equals("init-ad")) {
            // load ad async
            executorService.execute(new Runnable() {

                @Override
                public void run() {
                    downloadAd(data);
                }
            });
        } else if ("app-paused".equals(action)) {
            TrackerManager.getInstance().postEvent("OnPause", "", null);
        } else if ("app-resumed".equals(action)) {
            TrackerManager.getInstance().postEvent("OnResume", "", null);
        }

    }

    /**
     * Clears the previous values first, so each call replaces the whole set; non-String values in
     * the bundle are skipped.
     */
    private static void setSocialVars(Bundle bundle) {
        socialVars.clear();
        for(String key: bundle.keySet()) {
            Object val = bundle.get(key);
            if (val instanceof String) {
                socialVars.put(key, (String) bundle.get(key));
            }
        }
    }

    /**
     * The notification name becomes the intent action, and the bundle's entries become its extras.
     */
    public void notify(String notification, Bundle data) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(notification);
        intent.putExtras(data);
        manager.sendBroadcast(intent);
    }

    /**
     * Error broadcasts carry error-message and error-code extras under the error action.
     */
    public void notifyError(int code, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("error-message", message);
        bundle.putInt("error-code", code);

        notify("error", bundle);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Sets the static instance and replaces socialVars, so values set for an earlier service
     * object are lost. The session id is the two hex strings joined and cut into groups of 8, 4,
     * 4, 4 and the rest; with two sixteen-digit parts, the thirty-two characters become
     * 8-4-4-4-12.
     */
    public PelmeVexService() {
        instance = this;
        this.executorService = Executors.newCachedThreadPool();
        socialVars = new HashMap<String, String>();
        String random = createRandomLongHexString() + createRandomLongHexString();

        sessionId = random.substring(0, 8) + "-" + random.substring(8, 12) +
                "-" + random.substring(12, 16) + "-" + random.substring(16, 20) + "-" +
                random.substring(20);

        Loggy.service("generated session id: " + random + " mapped to: " + sessionId);
    }

    /**
     * Posts OnDestroyed and stops the manifest manager, logging any failure so storage still gets
     * stopped. It then stops the storage manager and clears both references.
     */
    @Override
    public void onDestroy() {
        Loggy.service("onDestroy()");
        TrackerManager.getInstance().postEvent("OnDestroyed", "", null);
        if (manager != null) {
            try {
                manager.stop();
            } catch (Exception e) {
                Loggy.service("error on onDestroy()",e);
            }
            manager = null;
        }
        if (deviceManager != null) {
            StorageManager storage = deviceManager.getStorageManager();
            if (storage != null) {
                storage.stop();
            }
        }
        deviceManager = null;
    }

    /**
     * Logs the version once per process, then handles the action, treating a null intent as
     * engine-start. Exceptions from handleAction are logged and not rethrown. START_NOT_STICKY
     * asks the system not to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Loggy.service("onStartCommend: " + intent);
        if (versionLogged == false) {
            Loggy.service("PelmeVex - Starting Version : " + "1.8.2" + " , Release : " + "002");
            versionLogged = true;
        }

        if (intent != null) {
            try {
                handleAction(intent.getAction(), intent.getExtras());
            } catch (Exception e) {
                Loggy.service("handleAction failed", e);
                e.printStackTrace();
           }
        } else {
            try {
                handleAction("engine-start", null);
            } catch (Exception e) {
                Loggy.service("handleAction (re)start failed",e);
                e.printStackTrace();
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * The app name comes from the label resource, then from the package manager label, then the
     * fixed No_Display_Name. A missing version name falls back to 0.0.0.0.
     */
    public void setAppInfo() {
        appBundle = getApplicationContext().getPackageName();
        try {
            appDisplayName = this.getApplicationContext().getResources()
                    .getString(this.getApplicationContext().getApplicationInfo().labelRes);
            Loggy.service("@string " + appDisplayName);
        } catch (Exception e) {
            try {
                final PackageManager pm = getPackageManager();
                final ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), 0);
                appDisplayName = pm.getApplicationLabel(ai).toString();
                Loggy.service("Raw string" + appDisplayName);
            } catch (Exception e2) {
                appDisplayName = "No_Display_Name";
                Loggy.service("label not found");
            }
        }
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Loggy.log("pelmevex","could not find application version for package name " +getPackageName(), e);
            appVersion = "0.0.0.0";
        }
    }

    /**
     * Any active network other than WiFi, for example mobile or ethernet, is reported as Carrier.
     */
    public void setConnectionType() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            connection = "None";
            return;
        }
        int netType = networkInfo.getType();

        if (netType == ConnectivityManager.TYPE_WIFI) {
            connection = "WiFi";
        } else {
            connection = "Carrier";
        }
    }

    /**
     * Needs coarse or fine location permission and reads only the last known network-provider
     * location. A null location throws inside the try and reaches the catch, giving zeros and
     * geolocation false, the same as having no permission.
     */
    public void setLocation() {
        try {
            PackageManager pm = getPackageManager();
            int permStat1 = pm.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, getPackageName());
            int permStat2 = pm.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, getPackageName());

            if (permStat1 == PackageManager.PERMISSION_GRANTED || permStat2 == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                setLongitude(loc.getLongitude());
                setLatitude(loc.getLatitude());
                geolocation = true;
            } else {
                setLongitude(0.0);
                setLatitude(0.0);
                geolocation = false;
            }
        } catch (Exception e) {
            setLongitude(0.0);
            setLatitude(0.0);
            geolocation = false;
        }
    }

    /**
     * Stored as height x width, for example 1920x1080 for a display 1080 pixels wide and 1920
     * high.
     */
    public void setScreenSize() {
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        PelmeVexService.width = width;
        PelmeVexService.height = height;
        screenSize = height + "x" + width;
    }

    /**
     * API 17 and later read the default user agent directly; older versions create a throwaway
     * WebView, read its user agent string and destroy it.
     */
    @SuppressLint("NewApi")
    public void setUserAgent() {
        if (Build.VERSION.SDK_INT >= 17) {
            userAgent = WebSettings.getDefaultUserAgent(getApplicationContext());
        } else {
            WebView myWebView = new WebView(getApplicationContext());
            userAgent = myWebView.getSettings().getUserAgentString();
            myWebView.destroy();
        }
    }

    /**
     * Adds a trailing slash before appending the app id, so server url srv and app id 42 give
     * srv/42 whether or not srv ended in a slash; an empty url is left as is. Nothing happens when
     * the device manager or its manifest manager is null.
     */
    private void initManifestManager(String serverUrl, String appID) {
        if ((serverUrl.length() > 0) && (!serverUrl.substring(serverUrl.length() - 1).equals("/"))) {
            serverUrl += "/";
        }

        if (deviceManager != null) {
            manager = deviceManager.getManifestManager();
            if (manager != null) {
                manager.setAssetBasePath(deviceManager.getStorageManager().getAssetBasePath());
                manager.setAdSourceManager(deviceManager.getAdSourceManager());
                manager.setServerURI(serverUrl + appID);
                manager.setAppId(appID);
                manager.start();
            }
        }
    }


    /**
     * Loads one ad for the request in the bundle and returns its state. Early failures return a
     * null state through notifyAdFailed. After fetching, it fills tracking macros, then either
     * tries POST mediation or goes to useDFPworkflow.
     */
    private AdState downloadAd(final Bundle bundle) {
        AdLoadRequestEvent request = new AdLoadRequestEvent(bundle);

        PelmeVexRuntime runtime = new PelmeVexRuntime(deviceManager);


        AdSourceProvider pMetadata;
        AdState adState;
        String pType;
        String pHtml;
        long timer;


        String adCallMetadata;
        AdSourceManager adSourceManager;
        String developerCode;
        String adLocalUrl;
        TrackerManager manager;
        JSONObject pDFPjson;
        String pCreativeId;
        String pOrderId;
        String pLineItemId;
        String pAdvId;

        // Failure to get the ad source manager ends the load with a null state.
        try {
            adSourceManager = runtime.getAdSourceManager();
        }
        catch (Exception exception) {
            Loggy.service( "primary workflow failed", exception);
            adState= AdStateFactory.getInstance().createNull(request);
            return notifyAdFailed(adState);
        }

        pMetadata= adSourceManager.getDefaultProvider();
        if(pMetadata==null){
            adState= AdStateFactory.getInstance().createNull(request);
            return notifyAdFailed(adState);
        }

        try {
            developerCode = runtime.getManifestManager().getManifest().getDeveloper().getCode();
            // Macros is a shared singleton map, so the zone and property values written here
            // replace those from any earlier load.
            Map<String,Object> macros=Macros.getInstance().macros;
            macros.put("%ZONE%",request.getZone());
            macros.put("%PROPERTY%", developerCode);

            adLocalUrl=pMetadata.getUrl(developerCode,request.getZone());
            Loggy.service("ad call url: " + adLocalUrl);

            manager = TrackerManager.getInstance();
            manager.postEvent("OnAdRequested", "", null);


            request.setCode(developerCode);

            // Stores minus the start time; adding nanoTime later yields elapsed nanoseconds, so
            // 250,000,000 ns is logged as 0.25 seconds.
            timer = -System.nanoTime();
            pHtml = adSourceManager.getDefaultProvider().getAd(developerCode,request.getZone());

            // When the first response parses as JSON with a url_route, the body fetched from that
            // route replaces the response.
            pDFPjson = Utils.isDFPReponseJSON(pHtml);
            if(pDFPjson!=null){
                String urlRoute = null;
                if(pDFPjson.has("url_route")){
                    urlRoute = pDFPjson.getString("url_route");
                }
                if(urlRoute != null){
                    pHtml = Fetcher.get(urlRoute, null);
                }
            }

            // Re-checks the final body. If it is JSON, the JSON is kept and pHtml is set to null;
            // otherwise any earlier JSON is dropped and the html is kept.
            if (Utils.isDFPReponseJSON(pHtml) == null) {
                pDFPjson = null;
            }else{
                pDFPjson= Utils.isDFPReponseJSON(pHtml);
                pHtml = null;
            }
            // The ids are read from the payload object inside the JSON, while the type is read
            // from the top-level JSON.
            JSONObject pJsonPayload = null;
            if(pDFPjson != null && pDFPjson.has("payload")){
                pJsonPayload = pDFPjson.getJSONObject("payload");
            }
            // Each field goes through getStringFromDFPResponse, which is given both the html and
            // the JSON, a regex for the html and a key for the JSON.
            pType = PelmeVexRuntime.getStringFromDFPResponse(pHtml, pDFPjson, AD_TYPE_REGEX, "sdkType");
            pCreativeId = PelmeVexRuntime.getStringFromDFPResponse(pHtml, pJsonPayload, CREATIVE_ID_MATCHER_PATTERN,"adsvrCreativeID");
            pOrderId = PelmeVexRuntime.getStringFromDFPResponse(pHtml, pJsonPayload, ORDER_ID_MATCHER_PATTERN,"adsvrOrderID");
            pLineItemId = PelmeVexRuntime.getStringFromDFPResponse(pHtml, pJsonPayload, LINE_ID_MATCHER_PATTERN,"adsvrLineItemID");
            //Since this is an important field, save it to the macros object
            pAdvId=PelmeVexRuntime.getStringFromDFPResponse(pHtml, pJsonPayload, ADVERTISER_ID_PATTERN,"adsvrAdvertiserID");
            
            // A missing id is stored in the macros as the string 0 rather than null.
            if (pCreativeId==null)macros.put("%CRID%", "0");else macros.put("%CRID%", pCreativeId);
            if (pLineItemId==null)macros.put("%LINE_ITEM_ID%", "0");else macros.put("%LINE_ITEM_ID%", pLineItemId);
            if (pOrderId==null)macros.put("%ORDID%", "0");else macros.put("%ORDID%", pOrderId);
            if (pAdvId==null)macros.put("%ADVERTISER_ID%", "0");else macros.put("%ADVERTISER_ID%", pAdvId);
        }
        catch (Exception exception) {
            Loggy.service( "primary workflow failed", exception);
            adState= AdStateFactory.getInstance().createNull(request);
            return notifyAdFailed(adState);
        }





        adCallMetadata = pType;
        // Mediation is tried only when the manifest has a mediation source whose call method is
        // POST. Any other method only expands the source's macros and logs its URL, then falls
        // through to the same path as no mediation.
        MediationSource mSource = runtime.getManifestManager().getManifest().getMediationSource();
        if (mSource != null) {
            if (mSource.getCall_method().equals("POST")) {
                //Send the mediation to the server and resolve it
                try {
                    // The mediation state carries the ids, local url and html found above, and it
                    // is added to the macros before the POST.
                    AdState primaryAdState= AdStateFactory.getInstance().create(MediationSource.TYPE, request);
                    primaryAdState.adId=pAdvId;
                    primaryAdState.lineItemId=pLineItemId;
                    primaryAdState.orderId=pOrderId;
                    primaryAdState.creativeId=pCreativeId;
                    primaryAdState.localUrl=adLocalUrl;
                    primaryAdState.setHtml(pHtml);


                    String mURLpost=mSource.getAdCallUri();
                    JSONObject dataMPost=mSource.getJson();
                    Macros.getInstance().addStateforZone(primaryAdState);//add the mediation values to macros

                    manager.postEvent("OnMediationRequested", "", primaryAdState);
                    // The POST uses the context stored by setLoadedContext.
                    MediationResponse mediationResponse= Fetcher.mediationPost(mURLpost, dataMPost,PelmeVexService.getLoadedContext());
                    InputStream payload=mediationResponse.getPayload();

                    // The status is URL-encoded with + turned into %20, so a status of Not Found
                    // is posted as Not%20Found.
                    String reason = "";
                    if (mediationResponse != null) {
                    	reason = URLEncoder.encode(mediationResponse.getStatus(), "UTF-8").replaceAll("\\+", "%20");
                     }

                    // No payload posts OnMediationFailed and runs the type-based workflow instead.
                    if(payload==null){
                        manager.postEvent("OnMediationFailed", reason, primaryAdState);
                        //Start the DFP workflow that would have been started had this (mediation) not existed
                        return useDFPworkflow(pType,pHtml,pDFPjson,developerCode,runtime,request,adSourceManager);
                    }
                    else{
                        manager.postEvent("OnMediationReturned", reason, primaryAdState);
                        // A returned payload becomes a VAST ad source, built from the mediation
                        // source JSON and run by a VastWorkflow.
                        VastAdSource vSource=new VastAdSource();
                        JSONObject meJSON= new JSONObject(mSource.getJSONObject());
                        vSource.read(meJSON);
                        vSource.setPayload(payload);
                        primaryAdState.setAdSource(vSource);
                        primaryAdState.setLocalUrl(adLocalUrl);

                        //If the mediation workflow fails, fall back to the DFP workflow
                        VastWorkflow vastWorkflow = new VastWorkflow();
                        // Final copies let the anonymous callback capture these locals; if the
                        // VAST workflow reports failure, the callback runs useDFPworkflow with the
                        // same inputs.
                        final String pHtmlLL=pHtml;
                        final JSONObject pDFPjsonL=pDFPjson;
                        final String pTypeL=pType;
                        final String developerCodeL=developerCode;
                        final PelmeVexRuntime runtimeL=runtime;
                        final AdLoadRequestEvent requestL=request;
                        final AdSourceManager adSourceManagerL=adSourceManager;

                        vastWorkflow.setMediationFailed(new MediationFailed() {
                            @Override
                            public void MediationHasFailed() {
                                useDFPworkflow(pTypeL, pHtmlLL, pDFPjsonL, developerCodeL, runtimeL, requestL, adSourceManagerL);
                            }});
                        vastWorkflow.process(primaryAdState,runtime);
                        // Returns the mediation state at once; a later fallback run by the
                        // callback builds its own state, which this caller never receives.
                        return primaryAdState;
                    }
                }
                catch (Exception exception) {
                    // Any exception during mediation, including while building the ad source,
                    // falls back to the type-based workflow.
                    return useDFPworkflow(pType,pHtml,pDFPjson,developerCode,runtime,request,adSourceManager);
                }
            }
            else {
                mSource.replaceMapMacros();
                Loggy.service("URL MEDIA Test equals:" + mSource.getURL());
            }
        }
        // Reached only without POST mediation, since the mediation branch returns before the
        // response time is logged.
        float f= (timer + System.nanoTime()) / 1E9f;
        Loggy.service("Ad Provider Response Time " + f + " seconds. type=" + adCallMetadata);


        return useDFPworkflow(pType,pHtml,pDFPjson,developerCode,runtime,request,adSourceManager);
        }

    /**
     * Turns a fetched response into an ad state and runs the workflow registered for its type.
     * Each failure path builds or reuses a state and returns it through notifyAdFailed.
     */
    private AdState useDFPworkflow(String pType,String pHtml,JSONObject pDFPjson,String developerCode, PelmeVexRuntime runtime, AdLoadRequestEvent request,AdSourceManager adSourceManager){
String adCallMetadata=pType;
        // With no type field, a legacy creative is recognised by an id attribute on its html tag
        // and routed to the "pelmevex" workflow.
        if (adCallMetadata == null) {
            Loggy.service(
                    "warning... type field is null... will check for id field assuming old style pelmevex ad...");
            // Group 1 is the id inside <html id="...">; only whether it is found matters.
            String id = PelmeVexRuntime.getRegEx(pHtml, "<html\\s*id=\"(.*)\"\\s*>", 1);
            if (id != null) {
                adCallMetadata = "pelmevex";
                Loggy.service( "id found invoking pelmevex workflow for creative: " + id);
            }
        }



        // No type and no legacy id ends the load with a null state holding the html.
        if (adCallMetadata == null) {
            AdState nullAdState = AdStateFactory.getInstance().createNull(request);
            nullAdState.setHtml(pHtml);
            return notifyAdFailed(nullAdState);
        }

        // A type of default produces a default state, which is reported through notifyAdFailed
        // instead of being processed.
        if (PelmeVexService.DEFAULT_TYPE.equals(adCallMetadata)) {
            Loggy.service(
                    "default ad detected using type field. invoking backfill workflow.");
            AdState as = AdStateFactory.getInstance().createDefault(request);
            as.setHtml(pHtml);
            return notifyAdFailed(as);
        }


        // The factory returns null for types it does not know; that case is handled just below.
        AdState adState = AdStateFactory.getInstance().create(adCallMetadata, request);

        if (adState == null) {
            Loggy.service("this api does not understand template type="
                    + adCallMetadata);
            AdState as = AdStateFactory.getInstance().createNull(request);
            as.setHtml(pHtml);
            return notifyAdFailed(as);
        }

        // Here the local url is the provider's logical url, unlike the mediation state, which uses
        // getUrl.
        adState.setLocalUrl(adSourceManager.getDefaultProvider().getLogicalUrl(developerCode, request.getZone()));
        adState.setAdSource(runtime.getManifestManager().getManifest().getAdSource());
        // The state gets either the html or the JSON, whichever one downloadAd kept.
        if(pDFPjson==null){
            adState.setHtml(pHtml);
        }
        else{
            adState.setDfpJSON(pDFPjson);
        }
        Workflow workFlow = WorkflowRegistry.getInstance().retrieve(adCallMetadata);
        if (workFlow == null) {
            Loggy.service("could not find workflow for type="
                    + adCallMetadata);
            return notifyAdFailed(adState);
        }
        // Workflows come from a shared registry, so the failure workflow is reset to null before
        // each run, and a failure here is handled by the catch below.
        workFlow.setFailureWorkflow(null);
        try {
            workFlow.process(adState, runtime);
            return adState;
        }
        catch (Exception exception) {
            Loggy.service( "primary workflow failed", exception);
            return notifyAdFailed(adState);
        }
        }

    /**
     * Tells the state it failed, passing the running service, and returns the same state so
     * callers can fail and return in one statement.
     */
    private AdState notifyAdFailed(AdState nullAdState) {
        nullAdState.notifyFailed(PelmeVexService.instance, nullAdState);
        return nullAdState;
    }

    public static Address getAddress() {
        return address;
    }

    /**
     * Requires setAddress to have been called first.
     */
    public static String getPublicIpAddress() {
        return getAddress().ipAddress;
    }

    /**
     * Walks every interface and address, skipping loopback. The first IPv4 address is returned at
     * once. IPv6 addresses have their zone suffix cut and are remembered, so with no IPv4 the last
     * IPv6 seen is returned, and with none at all an empty string; for example FE80::1%WLAN0
     * becomes FE80::1.
     */
    public static String getIPAddress() {
        String ip = new String("");
        try {

            for (Enumeration<NetworkInterface> enumNetwork = NetworkInterface.getNetworkInterfaces(); enumNetwork
                    .hasMoreElements();) {


                NetworkInterface netif = enumNetwork.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = netif.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        ip = inetAddress.getHostAddress().toUpperCase();
                        if (InetAddressUtils.isIPv4Address(ip)) {

                            return ip;
                        } else {
                            // strip the IPv6 zone suffix
                            int x = ip.indexOf('%');
                            if (x >= 0) {
                                ip = ip.substring(0, x);
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            Loggy.tracker("unable to read ip address",e);
        }

        return ip;
    }

    /**
     * Unlike getIPAddress, returns the first non-loopback address of either family, so an IPv6
     * address listed before any IPv4 one wins.
     */
    public static String getIPAddress2() {
        try {
            for (Enumeration<NetworkInterface> enumNetwork = NetworkInterface.getNetworkInterfaces(); enumNetwork
                    .hasMoreElements();) {
                NetworkInterface netif = enumNetwork.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = netif.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress().toUpperCase();
                        if (InetAddressUtils.isIPv4Address(ip)) {
                            return ip;
                        } else {
                            int x = ip.indexOf('%');
                            return (x < 0) ? ip : ip.substring(0, x);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Loggy.tracker("unable to read ip address",e);
        }

        return "";
    }

    /**
     * A null map is ignored, so these setters cannot clear the stored value; the map is kept by
     * reference.
     */
    public static synchronized void setAdditionalTargetingFeatures(Map<String, String> features) {
        if (features == null) return;
        Loggy.log("TARGETING", "features set to " + features);
        PelmeVexService.additionalTargetingFeatures = features;
    }

    public static synchronized Map<String, String> getAdditionalTargetingFeatures() {
        return PelmeVexService.additionalTargetingFeatures;
    }

    public static synchronized void setAdditionalTargetingKeywords(Map<String, String> keywords) {
        if (keywords == null) return;
        Loggy.log("TARGETING", "keywords set to " + keywords);
        PelmeVexService.additionalTargetingKeywords = keywords;
    }

    public static synchronized Map<String, String> getAdditionalTargetingKeywords() {
        return PelmeVexService.additionalTargetingKeywords;
    }

    /**
     * Each state is told it will be cleaned up and then destroyed before the map is cleared.
     */
    public static void removeAll() {
        Loggy.service("removeAll");
        synchronized (adStateByZone) {
            Collection<AdState> collection = adStateByZone.values();
            for (AdState as : collection) {
                as.notifyWillCleanup();
                as.notifyDestroy();
            }
            adStateByZone.clear();
        }
    }

    /**
     * Copies the keys first so that entries can be removed while looping; null values and closed
     * states are dropped.
     */
    public static void purgeClosedControllers() {
        Loggy.service( "purgeClosedControllers");
        synchronized (adStateByZone) {

            ArrayList<String> keyOk = new ArrayList<String>(adStateByZone.keySet());

            for (String key : keyOk) {
                AdState as = adStateByZone.get(key);

                if (as == null) {
                    adStateByZone.remove(key);
                    continue;

                }
                if (as.isClosed()) {
                    adStateByZone.remove(key);

                }
            }

        }
    }

    public static void removeByZone(String zone) {
        Loggy.service("removeByZone " + zone);
        synchronized (adStateByZone) {
            adStateByZone.remove(zone);
        }
    }

    /**
     * Ignored while no service object exists; otherwise the state is keyed by its zone, replacing
     * any earlier state for that zone.
     */
    public static void setAdState(AdState as) {
        if (instance == null) {
            return;

        }
        synchronized (adStateByZone) {
            adStateByZone.put(as.getZone(), as);
        }
    }

    /**
     * These flags are map entries: set puts the single key, the has methods return a list with one
     * true or an empty list, and remove deletes the key.
     */
    public static void setHasInit(){
        synchronized (initListenerMap) {
            initListenerMap.put("init", true);
        }
    }

    public static void setHasStarted(){
        synchronized (startedListenerMap) {
            startedListenerMap.put("started", true);
        }
    }

    /**
     * Callers test the list for emptiness: one element means init has been flagged.
     */
    public static ArrayList<Boolean> hasInit() {
        ArrayList<Boolean> initReady = new ArrayList<Boolean>();
        synchronized (initListenerMap) {
            if(!initListenerMap.isEmpty()){
                initReady.add(true);
            }
        }
        return initReady;
    }

    public static ArrayList<Boolean> hasStarted() {
        ArrayList<Boolean> startReady = new ArrayList<Boolean>();
        synchronized (startedListenerMap) {
            if(!startedListenerMap.isEmpty()){
                startReady.add(true);
            }
        }
        return startReady;
    }

    public static void removeHasInit(){
        synchronized (initListenerMap) {
            if (!initListenerMap.isEmpty()) {
                if(initListenerMap.containsKey("init")){
                    initListenerMap.remove("init");
                }
            }
        }
    }

    public static void removeHasStarted(){
        synchronized (startedListenerMap) {
            if (!startedListenerMap.isEmpty()) {
                if(startedListenerMap.containsKey("started")){
                    startedListenerMap.remove("started");
                }
            }
        }
    }

    /**
     * Null until setLoadedContext is called.
     */
    public static Context getLoadedContext() {

        return loadedContext;
    }

    public static void setLoadedContext(Context loadedContext) {
            PelmeVexService.loadedContext = loadedContext;
    }

    public static void setAddress(Address address) {
        PelmeVexService.address = address;
    }

    /**
     * While isMbcdBool is true, zero is stored whatever is passed, so setMbcdBool has to run
     * before setLocation for it to apply; values stored earlier are kept.
     */
    public static void setLongitude(double longitude) {
        if(isMbcdBool()){
            PelmeVexService.longitude = 0;
        }
        else{
            PelmeVexService.longitude = longitude;
        }

    }

    public static void setLatitude(double latitude) {
        if(isMbcdBool()){
            PelmeVexService.latitude = 0;
        }
        else{
            PelmeVexService.latitude = latitude;
        }

    }
    public static void setExternalIp(String externalIp) {
        PelmeVexService.externalIp = externalIp;
    }
    public static String getExternalIp() {
        return PelmeVexService.externalIp;
    }
    /**
     * Returns the live map, not a copy, so changes made through it are seen by the service.
     */
    public static HashMap<String, String> getSocialVars() {
        return socialVars;
    }
    public static String getSessionId() {
        if (sessionId != null) {
            return sessionId;
        } else {
            return "";
        }
    }
    /**
     * While isMbcdBool is true, a fixed value is stored instead of the given id.
     */
    public static void setDeviceId(String mDeviceId) {
        if(isMbcdBool()){
            PelmeVexService.deviceId = "00000000-0000-0000-0000-000000000000";
        }
        else{
            PelmeVexService.deviceId = mDeviceId;
        }

    }

    /**
     * @return the mbcdBool
     */
    public static boolean isMbcdBool() {
        return mbcdBool;
    }

    /**
     * @param mbcd the mbcdBool to set
     */

    public static void setMbcdBool(boolean mbcd) {
        PelmeVexService.mbcdBool = mbcd;
    }

    /**
     * 1, 2 or 3 once GetDeviceIdThenManifest has finished; 0 before that.
     */
    public static int getIdMethod(){
        return idMethod;
    }
    /**
     * False whenever the id came from ANDROID_ID.
     */
    public static boolean getAdTrackingOptOutFlag(){
        return PelmeVexService.advertisingOptOutEnabled;
    }
}
