// Stand-in for the AppLovin MAX SDK: what its full-screen ads share. An ad loads (an empty ad unit id gets no fill),
// then shows once and closes; a show with nothing loaded, or in a finishing activity, fails. Listeners are
// answered on the main thread.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

abstract class FullscreenAd {
    private final MaxAd ad;
    private final Context context;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;

    FullscreenAd(String adUnitId, MaxAdFormat format, Context context) {
        this.ad = new MaxAd(adUnitId, format);
        this.context = context;
    }

    static void load(MaxAd ad, MaxAdListener listener, Runnable loaded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ad.getAdUnitId().isEmpty()) {
                listener.onAdLoadFailed(ad.getAdUnitId(), new MaxError("No fill"));
            } else {
                loaded.run();
                listener.onAdLoaded(ad);
            }
        });
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        load(ad, listener, () -> ready = true);
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        boolean loaded = ready;
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!loaded || (context instanceof Activity && ((Activity) context).isFinishing())) {
                listener.onAdDisplayFailed(ad, new MaxError(loaded ? "Activity is finishing" : "No ad loaded"));
                return;
            }
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            played(listener, ad);
            listener.onAdHidden(ad);
        });
    }

    // between display and close: what the format adds
    void played(MaxAdListener listener, MaxAd ad) {
    }
}
