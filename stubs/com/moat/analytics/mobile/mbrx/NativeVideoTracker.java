// Stand-in for Moat's analytics SDK (viewability): a video tracker that keeps what it is given.
package com.moat.analytics.mobile.mbrx;

import android.media.MediaPlayer;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NativeVideoTracker {
    private final String partnerCode;
    private final List<MoatAdEvent> events = new ArrayList<>();
    private Map<String, String> tags;
    private boolean tracking;

    NativeVideoTracker(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public boolean trackVideoAd(Map<String, String> tags, MediaPlayer player, View view) {
        this.tags = tags;
        tracking = true;
        return true;
    }

    public void dispatchEvent(MoatAdEvent event) {
        if (tracking) events.add(event);
    }

    public void stopTracking() {
        tracking = false;
    }
}
