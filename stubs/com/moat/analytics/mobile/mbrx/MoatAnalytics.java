// Stand-in for Moat's analytics SDK (viewability): starting it only records that it was started.
package com.moat.analytics.mobile.mbrx;

import android.app.Application;

public class MoatAnalytics {
    private static final MoatAnalytics INSTANCE = new MoatAnalytics();
    private MoatOptions options;

    public static MoatAnalytics getInstance() {
        return INSTANCE;
    }

    public void start(Application application) {
        start(new MoatOptions(), application);
    }

    public void start(MoatOptions options, Application application) {
        this.options = options;
    }
}
