/*
 * Relays AppLovin MAX app-open ad callbacks to the shared AppOpenWrapper and also observes the
 * lifecycle of the whole app process. Load results become availability changes keyed by ad unit
 * id. A hide and a failed display both count as a close, and clicks are passed on. Process
 * lifecycle events are forwarded as strings only after isAbleToCallLua is set, which
 * LuaLoader.cacheAppOpen does.
 */
package plugin.tpnapplovin;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import plugin.tpnads.AppOpenWrapper;

public class AppOpenDelegate implements MaxAdListener, LifecycleEventObserver {
    private LuaLoader network;
    private AppOpenWrapper appOpenWrapper;

    private static final String TAG = "TPNAppLovin";

    /**
     * Starts false, so the catch-up lifecycle events delivered when the observer is registered are
     * dropped; LuaLoader.cacheAppOpen sets it to true.
     */
    public boolean isAbleToCallLua = false;

    public AppOpenDelegate(LuaLoader network, AppOpenWrapper appOpenWrapper){
        // androidx expects addObserver to be called on the main thread, so this constructor must
        // run there.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        this.network = network;
        this.appOpenWrapper = appOpenWrapper;
    }


    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.d(TAG, "onAdLoaded AppOpen for adUnitId " + ad.getAdUnitId());
        appOpenWrapper.notifyAvailabilityChanged(ad.getAdUnitId(), true);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Log.d(TAG, "onAdLoadFailed AppOpen for adUnitId " + adUnitId + " with ErrorCode:" + error.getMessage());
        appOpenWrapper.notifyAvailabilityChanged(adUnitId, false);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.d(TAG, "onAdDisplayed AppOpen with adUnitId: " + ad.getAdUnitId());
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Log.d(TAG, "onAdHidden AppOpen with adUnitId: " + ad.getAdUnitId());
        appOpenWrapper.notifyClosed(ad.getAdUnitId());
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.d(TAG, "onAdClicked AppOpen with adUnitId: " + ad.getAdUnitId());
        appOpenWrapper.notifyClicked();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.d(TAG, "onAdDisplayFailed AppOpen for adUnitId " + ad.getAdUnitId() + " with ErrorCode:" + error.getMessage());
        // A failed display is reported as a close too, so the wrapper gets the same ending as
        // after a normal hide.
        appOpenWrapper.notifyClosed(ad.getAdUnitId());
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if(isAbleToCallLua){
            // Lifecycle.Event.toString() yields the enum constant name, such as ON_START or
            // ON_STOP.
            this.appOpenWrapper.notifyApplicationEvent(event.toString());
        }
    }
}
