package com.renriria.sdk;

import android.content.Context;

/**
 * A full-screen ad that rewards the user. Its close button is held back until the page sends
 * fm://shouldrewarduser.
 */
public class RewardedAdRequest extends InterstitialAdRequest {

    RewardedAdRequest(Context context, String adUnit, RewardedAdRequestListener listener) {
        super(context, adUnit, listener);
        adType = AdType.REWARDED;
    }

    /**
     * The reward step (fm://shouldrewarduser): tells the listener OnRewarded and lets the user
     * close the ad.
     */
    void rewardUser() {
        if (adRequestListener instanceof RewardedAdRequestListener) {
            ((RewardedAdRequestListener) adRequestListener).OnRewarded(this);
        }
        allowClose();
    }
}
