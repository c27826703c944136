// Stand-in for Moat's analytics SDK (viewability): the event types the ad engine dispatches.
package com.moat.analytics.mobile.mbrx;

public enum MoatAdEventType {
    AD_EVT_COMPLETE
}
