package com.renriria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * A full-screen ad request. Once loaded, {@link #Show()} opens an {@link InterstitialActivity} that
 * shows the ad; the ad's mraid close or the close button finishes it.
 */
public class InterstitialAdRequest extends AdRequest {

    InterstitialAdRequest(Context context, String adUnit, AdRequestListener listener) {
        super(context, adUnit, listener);
        adType = AdType.INTERSTITIAL;
    }

    /**
     * Opens the full-screen Activity; false, with nothing opened, while the ad is not ready.
     */
    @Override
    public boolean Show() {
        Context context = mContext == null ? null : mContext.get();
        if (context == null || !canShowAd()) {
            return false;
        }
        Intent intent = new Intent(context, InterstitialActivity.class);
        intent.putExtra(InterstitialActivity.EXTRA_IDENTIFIER, getIdentifier());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * The core found an ad: a loading request becomes ready to show and tells OnLoaded.
     */
    @Override
    protected void renderAd() {
        timeToDisplayAd = System.currentTimeMillis();
        if (adRequestState != AdZoneAdRequestState.LOADING) {
            return;
        }
        changeState(AdZoneAdRequestState.READYTOSHOW);
        notifyLoadSuccess();
    }
}
