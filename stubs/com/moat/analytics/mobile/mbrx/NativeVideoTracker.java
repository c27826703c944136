// Stand-in for Moat's analytics SDK (viewability): a video tracker that measures nothing.
package com.moat.analytics.mobile.mbrx;

import android.media.MediaPlayer;
import android.view.View;

import java.util.Map;

public class NativeVideoTracker {
    public boolean trackVideoAd(Map<String, String> tags, MediaPlayer player, View view) {
        return true;
    }

    public void dispatchEvent(MoatAdEvent event) {
    }

    public void stopTracking() {
    }
}
