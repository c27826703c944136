/*
 * Exposes a package-visible id and flag through getters, while getIdThread returns false without
 * reading its context.
 */
package com.pelmevex.android;

import android.content.Context;

public class GPSHelper {

    String id;
    boolean flag;

    public String getId() {
        return this.id;
    }

    public boolean getFlag() {
        return this.flag;
    }

    public boolean getIdThread(Context appcontext) {
        boolean isLAT = false;
        return isLAT;
    }
}
