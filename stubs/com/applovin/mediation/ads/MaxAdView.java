// Stand-in for the AppLovin MAX SDK's banner view: an empty view that loads as FullscreenAd does, only when asked.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends RelativeLayout {
    private final MaxAd ad;
    private MaxAdViewAdListener listener;
    private boolean destroyed;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        ad = new MaxAd(adUnitId, MaxAdFormat.BANNER);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    // the stand-in has no automatic refresh to pause
    public void setExtraParameter(String key, String value) {
    }

    public void stopAutoRefresh() {
    }

    public void loadAd() {
        if (!destroyed) {
            FullscreenAd.load(ad, listener, () -> { });
        }
    }

    public String getAdUnitId() {
        return ad.getAdUnitId();
    }

    public void destroy() {
        destroyed = true;
    }
}
