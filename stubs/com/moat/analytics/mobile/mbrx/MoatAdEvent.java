// Stand-in for Moat's analytics SDK (viewability): an event handed to a video tracker.
package com.moat.analytics.mobile.mbrx;

public class MoatAdEvent {
    public final MoatAdEventType type;

    public MoatAdEvent(MoatAdEventType type) {
        this.type = type;
    }
}
