package com.renriria.sdk;

/**
 * Callbacks of a rewarded request: those of any request and the reward.
 */
public interface RewardedAdRequestListener extends AdRequestListener {
    void OnRewarded(AdRequest adRequest);
}
