// Stand-in for the MoPub SDK's rewarded videos: a video loads (an empty ad unit id gets no fill), then plays once to
// its end, rewards the user and closes. Only the listener set after initialization is answered, on the main thread.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;

public class MoPubRewardedVideos {
    private static MoPubRewardedVideoListener listener;
    private static final HashSet<String> loaded = new HashSet<>();

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void loadRewardedVideo(String adUnitId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (adUnitId.isEmpty()) {
                listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
            } else {
                loaded.add(adUnitId);
                listener.onRewardedVideoLoadSuccess(adUnitId);
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return loaded.contains(adUnitId);
    }

    public static void showRewardedVideo(String adUnitId) {
        if (loaded.remove(adUnitId)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                listener.onRewardedVideoStarted(adUnitId);
                listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward(true));
                listener.onRewardedVideoClosed(adUnitId);
            });
        }
    }
}
