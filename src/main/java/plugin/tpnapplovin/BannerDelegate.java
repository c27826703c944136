/*
 * Passes AppLovin MAX banner view callbacks to a BannerWrapper. Loads and load failures become
 * availability changes for the ad unit id, and clicks are forwarded. A failed display is reported
 * as a close, while collapse, expand, display and hide events are received but ignored.
 */
package plugin.tpnapplovin;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

import plugin.tpnads.BannerWrapper;

public class BannerDelegate implements MaxAdViewAdListener {

    private LuaLoader network;
    private BannerWrapper bannerWrapper;

    private static final String TAG = "TPNAppLovin";

    public BannerDelegate(LuaLoader network, BannerWrapper bannerWrapper){
        this.network = network;
        this.bannerWrapper = bannerWrapper;
    }


    /**
     * Required by MaxAdViewAdListener; expand, collapse, display and hide change nothing the
     * wrapper is told.
     */
    @Override
    public void onAdCollapsed(MaxAd ad) {}

    @Override
    public void onAdDisplayed(MaxAd ad) {}

    @Override
    public void onAdExpanded(MaxAd ad) {}

    @Override
    public void onAdHidden(MaxAd ad) {}

    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.d(TAG, "onAdLoaded Banner for adUnitId " + ad.getAdUnitId());
        // LuaLoader.cacheBanner stops auto-refresh, so loads come from the explicit loadAd calls
        // in cacheBanner and showBanner.
        bannerWrapper.notifyAvailabilityChanged(ad.getAdUnitId(), true);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Log.d(TAG, "onAdLoadFailed Banner for adUnitId " + adUnitId + " with ErrorCode:" + error.getMessage());
        bannerWrapper.notifyAvailabilityChanged(adUnitId, false);
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.d(TAG, "onAdClicked Banner with adUnitId: " + ad.getAdUnitId());
        bannerWrapper.notifyClicked();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.d(TAG, "onAdDisplayFailed Banner for adUnitId " + ad.getAdUnitId() + " with ErrorCode:" + error.getMessage());
        // Reported as a close so the wrapper treats the banner as gone for this ad unit id.
        bannerWrapper.notifyClosed(ad.getAdUnitId());
    }
}
