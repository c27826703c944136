// Stand-in for Moat's analytics SDK (viewability): starting it does nothing.
package com.moat.analytics.mobile.mbrx;

import android.app.Application;

public class MoatAnalytics {
    private static final MoatAnalytics INSTANCE = new MoatAnalytics();

    public static MoatAnalytics getInstance() {
        return INSTANCE;
    }

    public void start(Application application) {
    }

    public void start(MoatOptions options, Application application) {
    }
}
