package com.renriria.sdk;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  Ad SDK
 *
 * This class creates, manages and destroys requests for ads.
 * AdZone SDK must be initialized using the public method {@link #Start(Application, InitializationListener, Map)} before using.
 *
 * @see InterstitialAdRequest
 * @see InitializationListener
 */
public abstract class AdZone {

    public static final String INIT_TAG = "AdZoneSDKInit";
    /**
     * Shared core that validates requests, checks resources and holds the started state for every
     * static method here.
     */
    private static AdZoneHelper sdkCore = AdZoneHelper.getInstance();
    /** keep track for all Requests created, request entry gets removed when ad request object is garbage collected */
    private static HashMap<String, WeakReference<AdRequest>> requestMap = new HashMap<String, WeakReference<AdRequest>>();
    /**
     * Request for Interstitial ad. Advises SDK to prepare interstitial ad for the specified
     * {@code adUnit}.
     *
     * @param context Context used for the ad request.
     * @param adUnit Ad Unit identifier.
     * @param listener Listener interface to handle SDK callbacks.
     */
	public static AdRequest Interstitial(@NotNull Context context, @NotNull String adUnit , @Nullable AdRequestListener listener){
        // Validate the request.
        if(sdkCore.validateRequest(context, listener) == false)
            return null;
        //  remove all unreferenced requests
        removeUnreferencedRequests();

        // Stays null when the constructor throws anything other than
        // UnsupportedOperationException, so that case is reported below as E_30402 rather than
        // E_30401.
        InterstitialAdRequest request = null;
		try {
			request = new InterstitialAdRequest(context, adUnit, listener);
		} catch (UnsupportedOperationException ex) {
            if(listener != null)
                listener.OnFailed( null, AdZoneError.E_30401);
            return null;
        } catch (Exception ex) {
		}

		if(request == null){
            if(listener != null)
                listener.OnFailed(null, AdZoneError.E_30402);
			return null;
		}

		// false marks a request meant to be shown; precacheAd passes true for its load-only
		// request.
		request.requestAd(false);
		return request;
	}

    /**
     * Request for Rewarded video ad.
     * Advises SDK to prepare video ad for the specified {@code adUnit}.
     *
     * @param context Context used for the ad request.
     * @param adUnit Ad Unit identifier.
     * @param listener Listener interface to handle SDK callbacks.
     */
    public static AdRequest Rewarded(@NotNull Context context, @NotNull String adUnit , @Nullable RewardedAdRequestListener listener){
        // Validate the request.
        if(sdkCore.validateRequest(context, listener) == false)
            return null;
        //  remove all unreferenced requests
        removeUnreferencedRequests();

        // Same flow as Interstitial: an UnsupportedOperationException gives E_30401, and any other
        // failure leaves null and gives E_30402.
        RewardedAdRequest request = null;
        try {
            request = new RewardedAdRequest(context, adUnit, listener);
        } catch (UnsupportedOperationException ex) {
            if(listener != null)
                listener.OnFailed( null, AdZoneError.E_30401);
            return null;
        } catch (Exception ex) {
        }

        if(request == null){
            if(listener != null)
                listener.OnFailed(null, AdZoneError.E_30402);
            return null;
        }

        request.requestAd(false);
        return request;
    }
	/**
	 * Initialize AdZone SDK
     * Must be called before using any AdZone SDK methods.
     * SDK checks for valid resources, applies the startup options and notifies
     * {@link InitializationListener} about the result.
     *
     * @param mainApplication Valid Application instance.
     * @param initListener Valid InitializationListener to receive callbacks on ready state.
     * @param options SDK startup options to configure URLs, callbacks, keywords to use for serving ads.
     *
     * @see InitializationListener
	 */
	public static void Start(@NotNull Application mainApplication, @NonNull InitializationListener initListener, @Nullable Map<String, Object> options){

        // With this group at INFO, info messages under INIT_TAG always pass, whatever the global
        // level, because the effective level is never below the group level.
        AdZoneConfigurations.sharedConfigurations().registerGroupForLogLevel(INIT_TAG, ELogLevel.INFO);
		AdZoneLogger.sharedLogger().info(INIT_TAG, "Initializing AdZone: v" + getVersion());
        AdZoneLogger.sharedLogger().info(INIT_TAG, "Attaching to " + mainApplication);

		// Checked only after the logging above, which prints "null" for a missing application.
		if (mainApplication == null) {
            if(initListener != null)
                initListener.onFailure(AdZoneError.E_30101);
            return;
        }

        // Safety check for valid ui main thread.
        if (sdkCore.isMainThread() == false) {
            // AdZoneError prints only its code, so this reads as "30104 Attempt to start SDK...".
            String error = AdZoneError.E_30104 + " Attempt to start SDK from a background thread. Please start SDK on main ui thread";
            AdZoneLogger.sharedLogger().error(INIT_TAG, error);
            if (initListener != null) {
                initListener.onFailure(AdZoneError.E_30104);
            }
            return;
        }
		// Check valid resources
        if (sdkCore.checkResources(mainApplication.getResources()) == true) {
            // Register params.
            AdZoneConfigurations.sharedConfigurations().initializeConfig(options);
            // Register group, requestMap.
            final String requestMapKey = "AdZoneRequestMap";
            // Lets the request map's INFO messages pass as well. The key must match the tag
            // literal used in the request map methods; the lookup ignores case.
            AdZoneConfigurations.sharedConfigurations().registerGroupForLogLevel(requestMapKey, ELogLevel.INFO);

            // Options are applied before the core is initialized and the listener notified. Every
            // failure path above returns without touching the configuration.
            sdkCore.initialize(mainApplication, initListener);
            sdkCore.notifyInitialized(initListener);
        }
        else{
            // show error, valid resources not available
            if(initListener != null)
                initListener.onFailure(AdZoneError.E_30102);
            return;
        }
	}

	/**
	 * Same validate, prune, construct and request flow as the public ad methods, with the listener
	 * told of failures in the same way.
	 */
	static AdRequest createExpandableRequest(Context ctx, String adUnit, AdRequestListener listener, AdZoneExpandableType expandableType){
		// Validate the request.
        if(sdkCore.validateRequest(ctx, listener) == false)
            return null;
        // remove all unreferenced requests
        removeUnreferencedRequests();

		AdRequest request = null;
		try {
			request = new ExpandableAdRequest(ctx, adUnit, listener, expandableType);
		} catch (UnsupportedOperationException ex) {
            if(listener != null)
                listener.OnFailed( null, AdZoneError.E_30401);
            return null;
        } catch (Exception ex) {
		}

		if(request == null){
            if(listener != null)
                listener.OnFailed(null, AdZoneError.E_30402);
			return null;
		}

		request.requestAd(false);
		return request;
	}

    /**
     * Returns null for a null or unknown key, or once the request has been garbage collected.
     */
    static synchronized AdRequest getRequest(@NonNull String key){
        if(key == null)
            return null;

        WeakReference<AdRequest> requestRef = requestMap.get(key);
        if(requestRef == null)
            return null;

        return requestRef.get();
    }

    /**
     * Entries are removed through the iterator, because removing from the map while iterating its
     * key set would throw ConcurrentModificationException. releaseAds runs even when no ids were
     * collected.
     */
    static synchronized void removeUnreferencedRequests(){
        ArrayList<String> idList = new ArrayList<>();
        final String requestMapTag = "AdZoneRequestMap";
        for (Iterator<String> iter = requestMap.keySet().iterator(); iter.hasNext(); ) {
            // the key will always be AdRequest.getIdentifier()
            String key = iter.next();
            WeakReference<AdRequest> requestRef = requestMap.get(key);
            if (requestRef == null || requestRef.get() == null) {
                // Java GC collected this AdRequest, remove entry from map & add id to invalidIds list
                idList.add(key);

                AdZoneLogger.sharedLogger().info(requestMapTag, "Removing unreferenced request");
                iter.remove();
            }
        }
        // release ads for invalid keys
        AdZoneHelper.getInstance().releaseAds(idList);

    }

    /**
     * A request whose identifier is already present replaces the earlier entry. Only a weak
     * reference is kept, so the request stays registered only while the caller holds it.
     */
    static synchronized void registerRequest(@NonNull AdRequest request) {
        if (request == null)
            return;

        final String requestMapTag = "AdZoneRequestMap";
        String key = request.getIdentifier();
        AdZoneLogger.sharedLogger().info(requestMapTag, "Adding request: " + key);
        requestMap.put(key, new WeakReference<>(request));

        AdZoneLogger.sharedLogger().info(requestMapTag, "Request map count: " + requestMap.size());
    }

    /**
     * Removal is by identifier, so it drops whatever entry holds that identifier, even one put
     * there by another request.
     */
    static synchronized void unregisterRequest(@NonNull AdRequest request){
        if (request == null)
            return;

        final String requestMapTag = "AdZoneRequestMap";
        AdZoneLogger.sharedLogger().info(requestMapTag, "Removing request: " + request.getIdentifier());
        requestMap.remove(request.getIdentifier());

        AdZoneLogger.sharedLogger().info(requestMapTag, "Request map count: " + requestMap.size());
    }

    /**
     * Helper method to retrieve version of AdZone SDK JavaScript core.
     *
     * @return String Version of AdZone SDK JavaScript core.
     * @see #getVersion()
     */
    public static String getJSVersionString() {
        return FractionalMessageHandler.getJsVersion();
    }

    /**
     * Helper method to retrieve AdZone SDK version.
     *
     * @return String Version of AdZone SDK of this build.
     * @see #getJSVersionString()
     */
    public static String getVersion() {
        return FMSDKUtils.getVersion();
    }

    /**
     * Check if AdZone SDK is already initialized.
     *
     * @return boolean {@code true} if AdZone SDK is in initialized state.
     */
    public static boolean isSDKStarted() {
        return sdkCore.isInitialized();
    }

    /**
     * Helper method to precache an Ad.
     * <p>
     * The created request is never shown; it only loads the ad.
     *
     * @param context Context used for the ad request.
     * @param adUnitID ad unit identifier to precache.
     * @return boolean {@code true} if request can be handled for specific @adUnitID
     * {@code false} if precaching ad currently is not supported.
     */
    public static boolean precacheAd(Context context, String adUnitID) {
        if(sdkCore.validateRequest(context, null) == false)
            return false;
        AdRequest request = null;
        try {
            // Anonymous request with no listener: rendering only logs and Show always returns
            // false, so the loaded ad is never displayed. Failures are logged and never reported
            // to a listener.
            request = new AdRequest(context, adUnitID, null) {
                @Override
                protected void renderAd(){
                    AdZoneLogger.sharedLogger().debug("AdRequest", "Cached ad " + adUnitID);
                }
                @Override
                public boolean Show() {return false;}
            };
        } catch (UnsupportedOperationException ex) {
            AdZoneLogger.sharedLogger().debug("AdRequest", "Precaching failed because of Unsupported operation for " + adUnitID + ", error " + ex.toString());
        } catch (Exception ex) {
            AdZoneLogger.sharedLogger().debug("AdRequest", "Precaching is not supported for " + adUnitID + " due to error " + ex.toString());
        }

        if(request == null) {
            AdZoneLogger.sharedLogger().debug("AdRequest", "Precaching failed for " + adUnitID);
            return false;
        }
        // true marks the load-only path, unlike the public ad methods, which pass false.
        request.requestAd(true);
        return true;
    }

}
