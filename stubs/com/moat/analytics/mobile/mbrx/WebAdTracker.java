// Stand-in for Moat's analytics SDK (viewability): a web-ad tracker that only keeps its state.
package com.moat.analytics.mobile.mbrx;

import android.webkit.WebView;

public class WebAdTracker {
    private final WebView webView;
    private boolean tracking;

    WebAdTracker(WebView webView) {
        this.webView = webView;
    }

    public void startTracking() {
        tracking = true;
    }

    public void stopTracking() {
        tracking = false;
    }
}
