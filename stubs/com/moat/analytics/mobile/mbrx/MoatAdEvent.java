// Stand-in for Moat's analytics SDK (viewability): an event handed to a video tracker.
package com.moat.analytics.mobile.mbrx;

public class MoatAdEvent {
    public MoatAdEvent(MoatAdEventType type) {
    }
}
