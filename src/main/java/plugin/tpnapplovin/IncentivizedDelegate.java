/*
 * Relays AppLovin MAX rewarded ad callbacks to an IncentivizedWrapper and tracks whether the
 * viewer earned the reward. A successful load clears the reward flag and marks the unit available,
 * and onUserRewarded sets the flag. A hide or a failed display then reports a close carrying that
 * flag and calls LuaLoader.notifyEnded. That call pairs with the notifyVideoStarted sent in
 * showIncentivized.
 */
package plugin.tpnapplovin;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import plugin.tpnads.IncentivizedWrapper;

public class IncentivizedDelegate implements MaxRewardedAdListener {

    private LuaLoader network;
    private IncentivizedWrapper incentivizedWrapper;
    /**
     * Covers one load-and-show cycle: reset on load, set on reward, read on close.
     */
    private boolean shouldGiveReward = false;

    private static final String TAG = "TPNAppLovin";

    public IncentivizedDelegate(LuaLoader network, IncentivizedWrapper incentivizedWrapper){
        this.network = network;
        this.incentivizedWrapper = incentivizedWrapper;
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        Log.d(TAG, "onRewardedVideoStarted Rewarded with adUnitId: " + ad.getAdUnitId());
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        Log.d(TAG, "onRewardedVideoCompleted Rewarded with adUnitId: " + ad.getAdUnitId());
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        // Only records the grant; the reward reaches the wrapper with the close event, so a hide
        // after a rewarded view reports true.
        shouldGiveReward = true;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.d(TAG, "onAdLoaded Rewarded for adUnitId " + ad.getAdUnitId());
        // Keeps a reward from carrying over: after load, reward and hide (true), the next load
        // resets the flag, so a later skipped ad closes with false.
        shouldGiveReward = false;
        incentivizedWrapper.notifyAvailabilityChanged(ad.getAdUnitId(), true);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Log.d(TAG, "onAdLoadFailed Rewarded for adUnitId " + adUnitId + " with ErrorCode:" + error.getMessage());
        incentivizedWrapper.notifyAvailabilityChanged(adUnitId, false);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.d(TAG, "onAdDisplayed Rewarded with adUnitId: " + ad.getAdUnitId());
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Log.d(TAG, "onAdHidden Rewarded with adUnitId: " + ad.getAdUnitId());
        incentivizedWrapper.notifyClosed(ad.getAdUnitId(), shouldGiveReward);
        // Balances the notifyVideoStarted call LuaLoader makes just before showAd.
        network.notifyEnded();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.d(TAG, "onAdClicked Rewarded with adUnitId: " + ad.getAdUnitId());
        incentivizedWrapper.notifyClicked(ad.getAdUnitId());
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.d(TAG, "onAdDisplayFailed Rewarded for adUnitId " + ad.getAdUnitId() + " with ErrorCode:" + error.getMessage());
        // Passes the current flag, which is false unless onUserRewarded ran since the last load.
        incentivizedWrapper.notifyClosed(ad.getAdUnitId(), shouldGiveReward);
        network.notifyEnded();
    }
}
