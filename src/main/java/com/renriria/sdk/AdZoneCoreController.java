/*
 * Runs one shared WebView that hosts the ad core page and sends commands to it as JavaScript
 * calls. start creates the WebView on the application context and configures it with a
 * CoreWebViewClient bound to the caller's listener. It then draws a new session UUID, loads the
 * boot URL carrying it, and registers a receiver for configuration and connectivity broadcasts.
 * Afterwards requestAd and releaseAds call window.fm functions in the page, and connectivity
 * broadcasts reach the page through onReceive and updateConnectionType. buildInitialData gathers
 * device, SDK and configuration details into JSON for the core's start command.
 */
package com.renriria.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal helper class managing the AdZone Core.
 *
 */
class AdZoneCoreController implements SDKBroadcastReceiver.BroadcastListener {

    /**
     * Eager singleton; every caller shares one WebView, session id and receiver through it.
     */
    private static final AdZoneCoreController instance = new AdZoneCoreController();
    private WebView webView;
    /**
     * Replaced on each start. buildBootUrl appends it, so before the first start the URL ends in
     * uuid=null through string concatenation.
     */
    private UUID sessionId = null;
    /**
     * Only one is kept, because registerReceivers passes any earlier one to unregisterReceivers
     * before replacing it.
     */
    private SDKBroadcastReceiver receiver;

    static AdZoneCoreController getInstance(){
        return instance;
    }

    /**
     * Method to build the JSON Data for the start command
     */

    static JSONObject buildInitialData(Context context){
        // Returns null only for a null context. If a later step throws, the partly filled object
        // is still returned with the keys put before the failure.
        if(context == null){
            return null;
        }
        JSONObject bootData = new JSONObject();
        try {
            bootData.put("adserverurl",AdZoneConfigurations.sharedConfigurations().getServerUrl());
            bootData.put("idfa",IDFA.get());
            bootData.put("sdk", FMSDKUtils.getVersion());
            bootData.put("model", FMSDKUtils.getModel());
            bootData.put("bundleID", FMSDKUtils.getApplicationBundleId());
            bootData.put("os", "Android");

            // Any exception here is caught below, and osVersion, manifestURL and keywords are then
            // left out. The name is that of the VERSION_CODES field whose value is the API level.
            Field[] fields = Build.VERSION_CODES.class.getFields();
            String codeName = "";
            for (Field field : fields) {
                // getFields lists public fields, and getInt(null) reads only static ones, hence
                // the modifier check. The first field whose value equals the running API level
                // names the release; if none matches, codeName stays empty.
                if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == Build.VERSION.SDK_INT) {
                    codeName = field.getName();
                    break;
                }
            }
            // Example: release 8.1.0 on API 27 gives "8.1.0, name O_MR1, api 27".
            String osVersion = Build.VERSION.RELEASE +", "
                    + "name " + codeName + ", "
                    + "api " + Build.VERSION.SDK_INT;
            bootData.put("osVersion", osVersion);
            bootData.put("manifestURL", AdZoneConfigurations.sharedConfigurations().getManifestUrl());
            addKeywordsInfo(context,  bootData);

        }catch (Exception jsonEx){
           AdZoneLogger.sharedLogger().error(TAG,"fm: Failed to obtain information needed for AdZone Start");
        }
        return bootData;
    }

    /**
     * Copies gender and yob from the publisher's custom keywords, then adds lat and lon. Nothing
     * is added, not even a device location, when bootData or the keyword map is null or the map is
     * empty.
     */
    private static void addKeywordsInfo(Context context, JSONObject bootData) {
        AdZoneLogger.sharedLogger().debug(TAG,"fm: setKeywordsInfo");

        final Map<String, Object> customKeywords = AdZoneConfigurations.sharedConfigurations().getCustomKeywords();
        if( null == bootData || null == customKeywords || customKeywords.isEmpty()) {
            return;
        }

        // gender and yob share one try, so a failure on gender also skips yob.
        try {
            if (customKeywords.containsKey("gender")) {
                bootData.put("gender", customKeywords.get("gender"));
            }
            if (customKeywords.containsKey("yob")) {
                bootData.put("yob", customKeywords.get("yob"));
            }

        } catch (Exception ex) {
            AdZoneLogger.sharedLogger().debug(TAG,"fm:  yob not available from Pub " + ex.toString());
        }

        Double lat = null, lon = null;
        // Each coordinate has its own try, so a value that fails the Double cast, such as a
        // String, only leaves that coordinate null.
        try {
            if (customKeywords.containsKey("lat")) {
                lat = (Double) customKeywords.get("lat");
            }
        } catch (Exception ex) {
            AdZoneLogger.sharedLogger().debug(TAG,"fm:  Latitude not available from Pub " + ex.toString());
        }

        try {
            if (customKeywords.containsKey("lon")) {
                lon = (Double) customKeywords.get("lon");

            }
        } catch (Exception ex) {
            AdZoneLogger.sharedLogger().debug(TAG,"fm:  Longitude not available from Pub " + ex.toString());
        }

        // If either coordinate is missing, both come from the device's last known location when
        // one is returned, which also replaces a valid coordinate.
        if (lat == null || lon == null) {
            AdZoneLogger.sharedLogger().debug(TAG,"fm: setKeywordsInfo, lat and lon not available " );
            Location coordinates =  FMSDKUtils.getRecentKnownLocation(context);
            if (coordinates != null) {
                lat = coordinates.getLatitude();
                lon = coordinates.getLongitude();
            }
        }

        try {
            AdZoneLogger.sharedLogger().debug(TAG,"fm: setKeywordsInfo, lat and lon values " + "lat = " + lat + " | lon = " + lon );
            // JSONObject.put with a null value removes the key, so when neither source gives
            // coordinates no lat or lon key remains.
            bootData.put("lat", lat);
            bootData.put("lon", lon);

        }catch (JSONException jsonException){
            AdZoneLogger.sharedLogger().error(TAG,"fm: Failed to obtain information needed for AdZone Start");
        }
    }

    /**
     * Method to Configure Webview. Here We set the webviewclient and webchromeclient
     * @param view WebView
     * @param listener Core Listener which signifies completion of Core Loading
     */

    private void configureWebView(WebView view, final AdZoneCoreListener listener){
        // Without a view the core cannot load, so LOADFAILURE is reported at once.
        if(view == null){
            if(listener != null)
                listener.onCoreEvent(AdZoneCoreEvent.LOADFAILURE, null);
            return;
        }

        // The client carries the listener, so core load results reach the caller of the most
        // recent start.
        view.setWebViewClient(new CoreWebViewClient(listener));

        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        // Cached resources are used whenever present, even if expired, and the network only when
        // nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists from Lollipop on, hence the version check.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setDatabaseEnabled(true);
        view.getSettings().setBlockNetworkLoads(false);
        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Console output of the core page goes to the debug log; returning super's result keeps
        // the default handling.
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                AdZoneLogger.sharedLogger().debug(TAG,"Log from core, "+consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });

    }


    /**
     * Method to register broadcast receivers
     */
    private void registerReceivers(Context context){
        if(context == null){
            return;
        }

        AdZoneLogger.sharedLogger().debug(TAG,"Registering change receiver .. ");

        // Any earlier receiver goes through unregisterReceivers before a new one is created and
        // registered.
        if(receiver == null){
            receiver = new SDKBroadcastReceiver(this);
        }else{
            unregisterReceivers();
            receiver = new SDKBroadcastReceiver(this);
        }

        // Registered on the application context, the WebView's context, which unregisterReceivers
        // uses.
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        // One receiver serves both filters, but onReceive acts only on connectivity broadcasts, so
        // configuration changes arrive and are ignored.
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Method to unregister broadcast receivers
     */
    private boolean unregisterReceivers(){
        // Returns true only when a receiver and the WebView both exist and unregistering succeeds;
        // the field is cleared only in that case.
        AdZoneLogger.sharedLogger().debug(TAG,"Unregistering change receiver .. ");
        if( null != receiver && webView != null){
            try {
                webView.getContext().unregisterReceiver(receiver);
                receiver = null;
                return true;
            }catch (Exception ex){
                AdZoneLogger.sharedLogger().error(TAG, "Failed to unregister ConfigChangeReceiver " + ex.getLocalizedMessage());
            }
        }
        return false;
    }

    /**
     * Method to start loading core.
     */
    void start(Context context, AdZoneCoreListener listener){
        // Without a context nothing is created and LOADFAILURE is reported.
        if(context == null){
            if(listener != null)
                listener.onCoreEvent(AdZoneCoreEvent.LOADFAILURE, null);
            return;
        }
        // Created once, on the application context, so it holds no activity. Later starts reuse it
        // and configure it again, so its CoreWebViewClient tells this start's listener.
        if(webView == null) {
            webView = new WebView(context.getApplicationContext());
        }
        configureWebView(webView, listener);

        // Drawn before buildBootUrl runs, so the URL loaded next carries this session's id.
        this.sessionId = UUID.randomUUID();

        webView.loadUrl(buildBootUrl());
        registerReceivers(context);
    }

    /**
     * Method for dispatching Ad Requests to Core and get ad back asynchronously
     */
    void requestAd(AdRequest adRequest, boolean precacheOnly, AdZoneCoreListener listener) {

        // Both failure paths report LOADADFAILURE with null data. AdZoneHelper.notifyLoadAdFailure
        // then finds no identifier and tells no request.
        if(adRequest == null){
            AdZoneLogger.sharedLogger().debug(TAG, AdZoneError.E_30407 +" attempt to request on unavailable object");
            if(listener != null)
                listener.onCoreEvent(AdZoneCoreEvent.LOADADFAILURE, null);
            return;
        }else if(webView == null){
            AdZoneLogger.sharedLogger().debug(TAG, AdZoneError.E_30408 +" attempt to request on unavailable control webview");
            if(listener != null)
                listener.onCoreEvent(AdZoneCoreEvent.LOADADFAILURE, null);
            return;
        }

        // The precache flag is sent as the text 'true' or 'false', e.g. window.fm.loadAd('id', 'unit',
        // 'true');
        FMSDKUtils.executeJavaScriptOnWebview(
                String.format("window.fm.loadAd('%s', '%s', '%s');",
                        adRequest.getIdentifier(),
                        adRequest.getAdUnitID(),
                        Boolean.toString(precacheOnly)
                ),
                webView,
                TAG
        );
    }

    /**
     * Method to clean up all unused ads
     * @param unusedAds Unused Ad strings
     */
    void releaseAds(ArrayList<String> unusedAds) {
        // Each entry is split on AdRequest.UUID_SPLIT_CHAR, which String.split reads as a regular
        // expression. The whole entry and its second part go to window.fm.releaseAd; entries with
        // fewer than two parts are skipped. A null or empty list returns at once.
        if( null == unusedAds || unusedAds.isEmpty()) {
            return;
        }

        AdZoneLogger.sharedLogger().debug(TAG, "fm: Clean up unferenced keys ");
        for(String unusedAd : unusedAds) {
            String[] tokens = unusedAd.split(AdRequest.UUID_SPLIT_CHAR);
            if( tokens.length < 2 ) {
                continue;
            }
            FMSDKUtils.executeJavaScriptOnWebview(
                    String.format("window.fm.releaseAd('%s', '%s');",
                            unusedAd,
                            tokens[1]
                    ),
                    webView,
                    TAG
            );
        }
    }

    /**
     * Method to notify AdZone Core about connectivity change
     * @param connectionType Network Connection Type
     * @return false if WebView is absent, else the result of running the script.
     */
    boolean updateConnectionType(int connectionType){
        // Returns false without a WebView; otherwise the result of executeJavaScriptWithDelay.
        if(webView == null){
            AdZoneLogger.sharedLogger().debug(TAG, AdZoneError.E_30408+"Attempt to update network connection type on unavailable control webview");
            return false;
        }

        // The int is formatted with %s inside quotes, so the page gets it as text, for example
        // updateConnectionType('1').
        return FMSDKUtils.executeJavaScriptWithDelay(
                String.format("window.fm.updateConnectionType('%s');", connectionType),
                webView,
                TAG);
    }

    /**
     * Method to manually trigger updating network connection type to AdZone Core
     * @return false if WebView is absent, else the result of the update.
     */
    boolean refreshConnectionType(){
        if(webView == null){
            return false;
        }
        // Reads the active network type from the WebView's context. AdZoneHelper calls this after
        // the core loads so the page starts with the current type.
        return updateConnectionType(FMSDKUtils.getActiveNetworkType(webView.getContext()).getType());
    }

    /**
     * Method for generating platform/Boot url for AdZone Core
     * @return Platform URL
     */
    String buildBootUrl(){
        // Example: boot URL B and session id u give B?uuid=u. AdZoneWebViewClient matches failing
        // URLs against this string, so the match changes with every start.
        return AdZoneConfigurations.sharedConfigurations().getBootUrl() +"?uuid=" +sessionId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equalsIgnoreCase on the constant also copes with a null action.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(intent.getAction()) ) {
            AdZoneLogger.sharedLogger().debug(TAG,"Connectivity changed ...### ");
            updateConnectionType(FMSDKUtils.getActiveNetworkType(context).getType());
        }
    }

    private static final String TAG = "AdZoneCoreController";
}
