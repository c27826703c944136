/*
 * Relays AppLovin MAX interstitial callbacks to an InterstitialWrapper. Load outcomes become
 * availability changes for the ad unit id, and clicks are forwarded. A hide and a failed display
 * both report a close and then call LuaLoader.notifyEnded. That closes the video span opened by
 * notifyVideoStarted in showInterstitial.
 */
package plugin.tpnapplovin;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import plugin.tpnads.InterstitialWrapper;

public class InterstitialDelegate implements MaxAdListener {

    private LuaLoader network;
    private InterstitialWrapper interstitialWrapper;

    private static final String TAG = "TPNAppLovin";

    public InterstitialDelegate(LuaLoader network, InterstitialWrapper interstitialWrapper){
        this.network = network;
        this.interstitialWrapper = interstitialWrapper;
    }



    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.d(TAG, "onAdLoaded Interstitial for adUnitId " + ad.getAdUnitId());
        interstitialWrapper.notifyAvailabilityChanged(ad.getAdUnitId(), true);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Log.d(TAG, "onAdLoadFailed Interstitial for adUnitId " + adUnitId + " with ErrorCode:" + error.getMessage());
        interstitialWrapper.notifyAvailabilityChanged(adUnitId, false);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.d(TAG, "onAdDisplayed Interstitial with adUnitId: " + ad.getAdUnitId());
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Log.d(TAG, "onAdHidden Interstitial with adUnitId: " + ad.getAdUnitId());
        interstitialWrapper.notifyClosed(ad.getAdUnitId());
        // Runs after notifyClosed, so the close notice comes before the end-of-video notice.
        network.notifyEnded();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.d(TAG, "onAdClicked Interstitial with adUnitId: " + ad.getAdUnitId());
        interstitialWrapper.notifyClicked();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.d(TAG, "onAdDisplayFailed Interstitial for adUnitId " + ad.getAdUnitId() + " with ErrorCode:" + error.getMessage());
        interstitialWrapper.notifyClosed(ad.getAdUnitId());
        // Needed here too, because showInterstitial already called notifyVideoStarted before the
        // display failed.
        network.notifyEnded();
    }
}
