// Stand-in for Moat's analytics SDK (viewability): a web-ad tracker that measures nothing.
package com.moat.analytics.mobile.mbrx;

public class WebAdTracker {
    public void startTracking() {
    }

    public void stopTracking() {
    }
}
