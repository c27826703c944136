// Stand-in for Moat's analytics SDK (viewability): the start options.
package com.moat.analytics.mobile.mbrx;

public class MoatOptions {
    public boolean disableAdIdCollection;
    public boolean disableLocationServices;
}
