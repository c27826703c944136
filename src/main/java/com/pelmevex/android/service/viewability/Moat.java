/*
 * Wires an ad activity to the Moat viewability library. startMoatAnalytics must run first: it
 * caches in isEnabled whether tracking is on and starts the library, and until then every instance
 * method here does nothing. A MoatFactory built on first use then supplies either a web tracker
 * around the activity's WebView or a native video tracker. For video, the order is
 * createVideoTracker, then trackVideoAd, which tags and starts tracking once, then videoComplete.
 */
package com.pelmevex.android.service.viewability;

import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.player.PelmeVexVideoView;
import com.pelmevex.android.workflow.AdState;
import com.moat.analytics.mobile.mbrx.MoatAdEvent;
import com.moat.analytics.mobile.mbrx.MoatAdEventType;
import com.moat.analytics.mobile.mbrx.MoatAnalytics;
import com.moat.analytics.mobile.mbrx.MoatFactory;
import com.moat.analytics.mobile.mbrx.MoatOptions;
import com.moat.analytics.mobile.mbrx.NativeVideoTracker;
import com.moat.analytics.mobile.mbrx.WebAdTracker;

import java.util.HashMap;

public class Moat {
    private AdViewActivity adViewActivity;
    private NativeVideoTracker moatVideoTracker;
    private WebAdTracker adTracker;
    private MoatFactory moatFactory;
    /**
     * Set by the first trackVideoAd that passes the isEnabled check and never reset, so each
     * instance starts video tracking at most once.
     */
    private boolean videoStarted;
    private boolean isEnabled;

    public Moat(AdViewActivity adViewActivity) {
        this.adViewActivity = adViewActivity;
    }

    /**
     * Loads the Play Services advertising-ID class by reflection; any exception is logged and
     * gives false, which sends startup to the options that disable ad-ID collection.
     */
    private static boolean canUseGPS(){
        try{
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return true;
        }
        catch (Exception e){
            Log.d("PELMEVEX SDK","Please add com.google.android.gms:play-services-ads:9.6.1 to dependencies");
        }

        return false;
    }

    /**
     * True only on Jelly Bean (API 16) or later with the manifest's developer Moat flag on; the
     * SDK check runs first, so older devices never read the manifest.
     */
    public static boolean isMoatEnabled() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (PelmeVexService.getManifestManager().getManifest().getDeveloper().getMoat()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The factory is shared with startWebTracking, and each call replaces moatVideoTracker with a
     * new tracker.
     */
    public void createVideoTracker(){
        if(isEnabled){
            if(moatFactory == null) {
                moatFactory = MoatFactory.create();
            }
            moatVideoTracker = moatFactory.createNativeVideoTracker("mediabrixinappvideolegonative42830163564");
        }
    }

    public void startMoatAnalytics(){
        isEnabled = isMoatEnabled();
        if(isEnabled) {
            Loggy.adViewGroup("Starting Moat");

            // Short-circuit order means canUseGPS, and its log line, run only when isMbcdBool is
            // false; any other case starts with ad-ID and location collection off.
            if (!PelmeVexService.isMbcdBool() && canUseGPS()) {
                MoatAnalytics.getInstance().start(adViewActivity.getApplication());
            } else {
                MoatOptions options = new MoatOptions();
                options.disableAdIdCollection = true;
                options.disableLocationServices = true;
                MoatAnalytics.getInstance().start(options, adViewActivity.getApplication());
            }
        }
    }


    public void startWebTracking(){
        if(isEnabled) {
            if(moatFactory == null) {
                moatFactory = MoatFactory.create();
            }

            adTracker = moatFactory.createWebAdTracker(adViewActivity.getWebView());
            Loggy.adViewGroup("startWebTracking");
            adTracker.startTracking();
        }
    }

    public void stopAdTracker() {
        // adTracker stays null if startWebTracking never ran or ran while disabled, so the null
        // check makes this call do nothing then.
        if(isEnabled && adTracker != null){
            adTracker.stopTracking();
        }
    }

    public void trackVideoAd(AdState adState, MediaPlayer mediaPlayer, PelmeVexVideoView videoView) {
        if (isEnabled && !videoStarted) {
            String creativeId = null;
            String orderId = null;
            String lineItemId = null;
            String campaignId = null;
            String zone = null;
            String code = null;

            // The getters run in order, so an exception keeps the values already read, and the
            // catch fills only those still null; if getZone throws, the four IDs keep their
            // values, zone becomes empty and code is set to empty.
            try {
                creativeId = adState.getCreativeId();
                orderId = adState.getOrderId();
                lineItemId = adState.getLineItemId();
                campaignId = adState.getAdId();
                zone = adState.getZone();
                code = adState.getCode();
            } catch (Exception e) {
                // Fall back to default tag values when a lookup fails
                creativeId = (creativeId == null) ? "0" : creativeId;
                orderId = (orderId == null) ? "0" : orderId;
                lineItemId = (lineItemId == null) ? "0" : lineItemId;
                campaignId = (campaignId == null) ? "0" : campaignId;
                zone = (zone == null) ? "" : zone;
                code = "";
            }

            HashMap<String, String> customTags = new HashMap<String, String>();
            customTags.put("level1", campaignId);
            customTags.put("level2", orderId);
            customTags.put("level3", lineItemId);
            customTags.put("level4", creativeId);
            customTags.put("slicer1", code);
            customTags.put("slicer2", zone);

            // Set before the tracker call, so a repeat call is skipped even if that call throws.
            videoStarted = true;
            moatVideoTracker.trackVideoAd(customTags, mediaPlayer, videoView);
        }
    }

    public void videoComplete() {
        if (isEnabled) {
            // The completion event is dispatched before tracking stops; videoStarted is not
            // cleared, so a later trackVideoAd on this instance does nothing.
            MoatAdEvent completeEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_COMPLETE);
            moatVideoTracker.dispatchEvent(completeEvent);
            moatVideoTracker.stopTracking();
        }
    }
}
