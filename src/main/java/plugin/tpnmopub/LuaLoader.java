/*
 * Connects MoPub interstitial and rewarded-video ads to the TPN ad-network framework. init starts
 * the SDK on the UI thread with the validPlacementId setting, and registers the shared rewarded
 * listener once initialization finishes. addWrappers creates the interstitial and incentivized
 * wrappers that most callbacks report through. Interstitials are kept per placement id in a map
 * filled by cacheInterstitial. Rewarded videos are held by the MoPub SDK, and this class tracks
 * them only through the shown placement id and a reward flag.
 */
package plugin.tpnmopub;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import plugin.tpnads.IncentivizedWrapper;
import plugin.tpnads.InterstitialWrapper;
import plugin.tpnads.TPNAdNetwork;
import plugin.tpnads.TPNIncentivizedNetwork;
import plugin.tpnads.TPNInterstitialNetwork;
import plugin.tpnlibrarybase.TPNEnvironmentBase;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;

import java.util.HashMap;
import java.util.Set;

public class LuaLoader extends TPNAdNetwork implements TPNInterstitialNetwork, TPNIncentivizedNetwork {
    /**
     * Created in init and keyed by placement id; caching the same id again replaces the earlier
     * entry.
     */
    private HashMap<String, MoPubInterstitial> interstitialAds;
    /**
     * Set only when a rewarded video is actually shown and cleared on close, so a non-null value
     * tells the close callback that a show from this class is in progress.
     */
    private String shownRewardedPlacementId;
    private String TAG = "TPNMoPub";
    /**
     * Reward outcome for the current rewarded show. It is reset at show, start, playback error and
     * close, and only the completion callback can set it true.
     */
    private boolean giveReward = false;

    private InterstitialWrapper interstitialWrapper;
    private IncentivizedWrapper incentivizedWrapper;

    @Override
    protected void init(Bundle settings) {
        // The same value is passed to SdkConfiguration.Builder as the ad unit id that initializes
        // the SDK.
        final String validPlacementId = settings.getString("validPlacementId");
        this.interstitialAds = new HashMap<>();

        // Because the listener is registered inside the completion callback, rewarded callbacks
        // only arrive after initialization has finished.
        TPNEnvironmentBase.runOnUiThread(new Runnable(){
            public void run(){
                final SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(validPlacementId).build();
                MoPub.initializeSdk(TPNEnvironmentBase.getActivity().get(), sdkConfiguration, new SdkInitializationListener() {
                    @Override
                    public void onInitializationFinished() {
                        Log.d("TPNMopub", "Mopub initialized!");
                        MoPub.getPersonalInformationManager().revokeConsent();
                        // Rewarded video callbacks are only delivered to a registered listener
                        MoPubRewardedVideos.setRewardedVideoListener(mRewardedAdListener);
                    }
                });
            }
        });
        
    }

    @Override
    protected void addWrappers() {
        // Each wrapper is added to the shared list and also kept in a field, so listeners can call
        // it directly.
        wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
        wrappers.add(incentivizedWrapper = new IncentivizedWrapper(this));
    }

    /**********************************
    ***  Interstitial
    ***********************************/

    @Override
    public void showInterstitial(String interstitialPlacementId) {
        // When the ad is not ready, a close is reported right away, so the caller gets a close
        // instead of waiting for a dismissal that will not come.
        if (this.hasInterstitialReady(interstitialPlacementId)){
            this.interstitialAds.get(interstitialPlacementId).show();
        } else {
            this.interstitialWrapper.notifyClosed(interstitialPlacementId);
        }
    }

    @Override
    public void cacheInterstitial(final String interstitialPlacementId) {
        // The listener captures the placement id, so every notification goes to the placement that
        // was cached rather than being derived from the MoPubInterstitial argument.
        MoPubInterstitial.InterstitialAdListener mInterstitialAdListener = new MoPubInterstitial.InterstitialAdListener(){
            @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                    Log.d(TAG, "onInterstitialLoaded");
                    interstitialWrapper.notifyAvailabilityChanged(interstitialPlacementId, true);
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    Log.e(TAG, "onInterstitialFailed -- MoPubInterstitial: " + interstitialPlacementId + " MoPubErrorCode: " + errorCode);
                    interstitialWrapper.notifyAvailabilityChanged(interstitialPlacementId, false);
                }

                @Override
                public void onInterstitialShown(MoPubInterstitial interstitial) {
                    Log.d(TAG, "onInterstitialShown");
                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial interstitial) {
                    Log.d(TAG, "onInterstitialClicked");
                    interstitialWrapper.notifyClicked();
                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                    Log.d(TAG, "onInterstitialDismissed");
                    // Dismissal is the only point where a shown interstitial reports closed.
                    interstitialWrapper.notifyClosed(interstitialPlacementId);
                }
        };

        TPNEnvironmentBase.runOnUiThread(new Runnable(){
        public void run(){
            // The ad is built with the current activity and stored only after load() has been
            // started. hasInterstitialReady therefore returns false until this runnable has run.
            MoPubInterstitial mInterstitial = new MoPubInterstitial(TPNEnvironmentBase.getActivity().get(), interstitialPlacementId);
            mInterstitial.setInterstitialAdListener(mInterstitialAdListener);
            mInterstitial.load();
            interstitialAds.put(interstitialPlacementId, mInterstitial);
        }
        });
    }

    @Override
    public boolean hasInterstitialReady(String interstitialPlacementId) {
        MoPubInterstitial mInterstitial = this.interstitialAds.get(interstitialPlacementId);
        // Both an id that was never cached (null entry) and an ad that is still loading count as
        // not ready.
        return (mInterstitial != null) && mInterstitial.isReady();
    }

    /**********************************
    ***  Incentivized
    ***********************************/

    @Override
    public void cacheIncentivized(@NonNull final String incentivizedPlacementId) {
        TPNEnvironmentBase.runOnUiThread(new Runnable(){
            public void run(){
                // The SDK keeps the loaded video. The result arrives through mRewardedAdListener
                // as an availability change for this ad unit id.
                MoPubRewardedVideos.loadRewardedVideo(incentivizedPlacementId);                
            }
        });
    }

    @Override
    public void showIncentivized(@NonNull String incentivizedPlacementId) {
        // The flag is cleared before the check, so a failed show reports closed with no reward
        // even if an earlier completion had set it.
        this.giveReward = false;
        if (MoPubRewardedVideos.hasRewardedVideo(incentivizedPlacementId)){
            // The id is stored before showing, so the close callback can report against it.
            this.shownRewardedPlacementId = incentivizedPlacementId;           
            MoPubRewardedVideos.showRewardedVideo(incentivizedPlacementId);
        } else {
            this.incentivizedWrapper.notifyClosed(incentivizedPlacementId, false);
        }
    }

    /**
     * A single listener serves every rewarded placement and is registered once SDK initialization
     * completes.
     */
    private MoPubRewardedVideoListener mRewardedAdListener = new MoPubRewardedVideoListener() {
        @Override
        public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
            Log.d(TAG, "onRewardedVideoLoadSuccess");
            incentivizedWrapper.notifyAvailabilityChanged(adUnitId, true);
        }

        @Override
        public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            Log.e(TAG, "onRewardedVideoLoadFailure " + errorCode);
            incentivizedWrapper.notifyAvailabilityChanged(adUnitId, false);
        }

        @Override
        public void onRewardedVideoStarted(@NonNull String adUnitId) {
            Log.d(TAG, "onRewardedVideoStarted");
            // The flag is reset on start, so only a completion during this playback can grant the
            // reward.
            giveReward = false;
            notifyVideoStarted();
        }

        @Override
        public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            Log.e(TAG, "onRewardedVideoPlaybackError " + errorCode);
            giveReward = false;
        }

        @Override
        public void onRewardedVideoClosed(@NonNull String adUnitId) {
            // A close with no recorded show is ignored, so a repeated close reports nothing. The
            // stored id, not adUnitId, is the one reported.
            if (shownRewardedPlacementId != null){
                Log.d(TAG, "onRewardedVideoClosed");
                incentivizedWrapper.notifyClosed(shownRewardedPlacementId, giveReward);
                giveReward = false;
                shownRewardedPlacementId = null;
            }
        }

        @Override
        public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
            Log.d(TAG, "onRewardedVideoCompleted " + reward);
            // The flag takes MoPub's success result and is read at close. For example, a
            // successful reward followed by a close gives notifyClosed(id, true).
            giveReward = reward.isSuccessful();
        }

        @Override
        public void onRewardedVideoClicked(@NonNull String adUnitId) {
            Log.d(TAG, "onRewardedVideoClicked");
            // Clicks are reported per ad unit id, unlike the interstitial click notification,
            // which takes no id.
            incentivizedWrapper.notifyClicked(adUnitId);
        }
    };
}
