/*
 * Coordinates SDK start-up and sends ad load results from the core back to the matching requests.
 * initialize clears coreLoaded and waits for the IDFA callback, which records its result and calls
 * loadCore. loadCore builds a core listener and starts the core controller. That listener sets
 * coreLoaded and forwards outcomes: start-up success or failure to the InitializationListener, and
 * per-ad success or failure to the AdRequest found by identifier. isInitialized combines four
 * flags, and validateRequest gates ad requests on it together with context, thread and network
 * checks.
 */
package com.renriria.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.Map;

/**
 * Internal helper class coordinating SDK initialization and ad requests.
 *
 */
class AdZoneHelper {

    /**
     * Private and set to true only by checkResources, so isInitialized stays false until that
     * check has passed.
     */
    private Boolean resourcesReady = false;
    /**
     * Holds the value given to the IDFA callback.
     */
    private Boolean idfaReady = false;
    private Boolean coreLoaded = false;
    private Boolean initializing = false;
    /**
     * Null until loadCore runs, then replaced on each loadCore call. requestAd passes it to the
     * core, so ad results go through the most recent listener.
     */
    private AdZoneCoreListener coreListener;

    private static final AdZoneHelper instance = new AdZoneHelper();

    private AdZoneHelper(){

    }

    static AdZoneHelper getInstance(){
        return instance;
    }

    private void notifyInitFailure(InitializationListener listener, AdZoneError error){
        if(listener != null){
            listener.onFailure(error);
        }
    }

    private AdZoneCoreListener createCoreListener(final InitializationListener listener){

        return new AdZoneCoreListener() {
            @Override
            public void onCoreEvent(AdZoneCoreEvent event, Map<String, Object> data) {
                switch (event){
                    case LOADSUCCESS:
                        AdZoneLogger.sharedLogger().debug(TAG," Load Success");
                        // Set before notifyInitialized so isInitialized sees the core as loaded;
                        // success still needs the other flags.
                        coreLoaded = true;
                        notifyInitialized(listener);
                        // Pushes the current network type once the core page is ready.
                        AdZoneCoreController.getInstance().refreshConnectionType();
                        break;
                    case LOADFAILURE:
                        AdZoneLogger.sharedLogger().debug(TAG," Load Failure");
                        coreLoaded = false;
                        // A failed boot page load (E_30105) or manifest (E_30106) names its error.
                        Object error = data == null ? null : data.get("error");
                        // Any other error value, or none, becomes E_30101.
                        notifyInitFailure(listener, error instanceof AdZoneError ? (AdZoneError) error : AdZoneError.E_30101);
                        break;
                    case LOADADSUCCESS:
                        AdZoneLogger.sharedLogger().debug(TAG," Load Ad Success");
                        notifyLoadAdSuccess(data);
                        break;
                    case LOADADFAILURE:
                        AdZoneLogger.sharedLogger().debug(TAG," Load Ad Failure");
                        notifyLoadAdFailure(data);
                        break;
                        default:
                        // Any other event is reported as start-up failure E_30101.
                        if(listener != null){
                            listener.onFailure(AdZoneError.E_30101);
                        }
                }
            }
        };
    }


    /**
     * Method to initialize the AdZone SDK.
     * @param context The application context
     * @param initializationListener initialization callbacks
     */
    void initialize(final Context context, final InitializationListener initializationListener){
        // A null context fails at once with E_30101.
        if(context == null){
            notifyInitFailure(initializationListener, AdZoneError.E_30101);
            return;
        }
        // Cleared first, so isInitialized is false while a new start is running.
        coreLoaded = false;

        IDFA.init(
                context,
                new ValueCallback<Object>() {
                    @Override
                    public void onReceiveValue(Object value) {
                        // loadCore runs whatever value arrives, so the core starts even when the
                        // IDFA result is false, and isInitialized then stays false.
                        idfaReady = (Boolean) value;
                        loadCore(context, initializationListener);
                    }
                },
                true
        );

    }

    /**
     * API method for ads request to be handled
     */
    void requestAd(AdRequest adRequest, boolean precacheOnly) {
        // Results arrive later through coreListener, not through a return value.
        AdZoneCoreController.getInstance().requestAd(adRequest, precacheOnly, coreListener);
    }


    /**
     * Method to handle notification of initialization completion
     */
    void notifyInitialized(InitializationListener listener) {
        // Success is reported only when isInitialized holds; otherwise neither success nor failure
        // is reported. Without a listener, the version is logged instead.
        if (isInitialized()){

            if(listener != null) {
                listener.onSuccess();
            }else {
                AdZoneLogger.sharedLogger().debug(TAG, "AdZone SDK version "+ AdZone.getVersion()+" initialized.");
            }
        }
    }

    /**
     * Method to release Ads that are no longer needed.
     * @param unusedAds Unused Ad strings
     */
    void releaseAds(ArrayList<String> unusedAds) {
        AdZoneCoreController.getInstance().releaseAds(unusedAds);
    }

    /**
     * Method to handle notification of ad load completion
     * @param data information pertaining to the ad load
     */
    void notifyLoadAdSuccess(Map<String, Object> data) {
        AdZoneLogger.sharedLogger().debug(TAG, "notifyLoadAdSuccess ");
        // The identifier's string form finds the request through AdZone. Missing data, key, value
        // or request ends the call silently.
        if(data == null || !data.containsKey("identifier")){
            return;
        }

        Object adIdentifier = data.get("identifier");
        if( adIdentifier == null){
            return;
        }

        AdZoneLogger.sharedLogger().debug(TAG, "notifyLoadAdSuccess for Id " + adIdentifier.toString());
        AdRequest request = AdZone.getRequest(adIdentifier.toString());
        if( request != null) {
            request.renderAd();
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is reported, with null as the first
     * argument: null context E_30400, off the main thread E_30406, not initialized E_30405, no
     * network E_30600. Example: a call from a background thread before start-up gets E_30406, not
     * E_30405.
     */
    boolean validateRequest(Context context, AdRequestListener adRequestListener){
        if(context == null) {
            AdZoneLogger.sharedLogger().error(TAG, AdZoneError.E_30400.toString()+ " Empty Webview");
            if(adRequestListener != null) {
                adRequestListener.OnFailed(null, AdZoneError.E_30400);
            }
            return false;
        } else if(!isMainThread()){
            AdZoneLogger.sharedLogger().error(AdZone.INIT_TAG, AdZoneError.E_30406 +" Attempt to request ad from a background thread. Please request Ads on main ui thread");
            if(adRequestListener != null){
                adRequestListener.OnFailed(null,AdZoneError.E_30406);
            }

            return false;

        } else if(!isInitialized()){
            AdZoneLogger.sharedLogger().error(AdZone.INIT_TAG, AdZoneError.E_30405+" Attempt to request Ad before initializing AdZone SDK. Please use API, AdZone.Start() to initialize and ensure it succeeds before making ad requests.");
            if(adRequestListener != null){
                adRequestListener.OnFailed(null,AdZoneError.E_30405);
            }

            return false;

        }else if((!FMSDKUtils.isNetworkAvailable(context))){
            AdZoneLogger.sharedLogger().error(TAG, AdZoneError.E_30600.toString()+"No internet connection available. Please check network settings and try again");
            if(adRequestListener != null){
                adRequestListener.OnFailed(null,AdZoneError.E_30600);
            }
            return false;
        }


        return true;
    }

    boolean checkResources(Resources resources){

        if(resources == null){
            return false;
        }
        // The is_tablet resource only changes what is logged.
        if(resources.getBoolean(R.bool.is_tablet)){
            AdZoneLogger.sharedLogger().debug(TAG,"Detected a tablet");
        }else{
            AdZoneLogger.sharedLogger().debug(TAG,"Detected a phone");
        }

        // Only a usable close button drawable lets resourcesReady become true. Null resources
        // return false before the flag is touched.
        if(null == resources.getDrawable(R.drawable.close_button)){
            AdZoneLogger.sharedLogger().error(TAG, AdZoneError.E_30102 + " Close Button is Invalid");
            return false;
        }

        resourcesReady = true;
        return true;
    }

    void loadCore(Context context, InitializationListener listener){
        if(context == null){
            notifyInitFailure(listener, AdZoneError.E_30101);
            return;
        }
        // A new listener per call binds this listener, so start-up results reach the caller of the
        // latest loadCore.
        coreListener = createCoreListener(listener);
        AdZoneCoreController.getInstance().start(context, coreListener);
    }


    /**
     * Works like notifyLoadAdSuccess, but tells the found request E_30401, whatever the data says
     * about the cause.
     */
    void notifyLoadAdFailure(Map<String, Object> data) {
        if(data == null || !data.containsKey("identifier")){
            return;
        }

        Object adIdentifier = data.get("identifier");
        if( adIdentifier == null){
            return;
        }
        AdRequest request = AdZone.getRequest(adIdentifier.toString());
        if( request != null) {
            request.notifyLoadFailure(AdZoneError.E_30401);
        }
    }

    synchronized boolean isInitialized(){
        // True only when the IDFA result was true, the resources passed, the core is loaded, and
        // initializing is false.
        return (idfaReady && resourcesReady && !initializing && coreLoaded);
    }

    boolean isMainThread(){
        // A thread without a looper gets null from myLooper and so counts as not the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static final String TAG = "AdZoneHelper";
}
