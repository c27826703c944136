/*
 * Holds one ad load request: its zone, a map of extra variables, a settable code, its creation
 * time and the time show() was last called. The Bundle constructor takes the zone from the
 * "adunit" entry.
 */
package com.pelmevex.android.workflow;

import android.os.Bundle;

import com.pelmevex.android.service.mdos.local.Utils;

import java.util.HashMap;

public class AdLoadRequestEvent {

    private String _code;
    /**
     * Zero until show() is called; each later call overwrites it.
     */
    private long showTime;
    private final String zone;
    /**
     * Stored as passed, not copied; AdState.setMbrixVars writes into this same map.
     */
    private final HashMap<String, String> mbrixVars;
    private final long creationTime;

    public AdLoadRequestEvent(String zone, HashMap<String, String> mbrixVars) {
        this.zone = zone;
        this.mbrixVars = mbrixVars;
        this.creationTime = System.currentTimeMillis();
    }

    public AdLoadRequestEvent(Bundle bundle) {
        this(bundle.getString("adunit"), Utils.bundleToHashMap(bundle));
    }

    public final static String getZone(Bundle bundle) {
        return bundle.getString("adunit");
    }

    public String getCode() {
        return _code;
    }

    /**
     * Returns when the object was created/requested for load.
     */
    public final long getCreationTime() {
        return this.creationTime;
    }

    public HashMap<String, String> getMbrixVars() {
        return mbrixVars;
    }

    public final long getShowTime() {
        return showTime;
    }

    public String getZone() {
        return zone;
    }

    public void setCode(String code) {
        this._code = code;
    }

    public final void show() {
        this.showTime = System.currentTimeMillis();
    }
}
