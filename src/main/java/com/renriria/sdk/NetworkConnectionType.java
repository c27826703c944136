/*
 * Reduces an Android NetworkInfo to one of four kinds. Each kind carries the fixed number that
 * getType returns, for example WIFI gives 2.
 */
package com.renriria.sdk;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of the active network, sent to the core page as its number.
 */
public enum NetworkConnectionType {
    /**
     * The numbers come from the constructor arguments, not from ordinal(), so reordering the
     * constants leaves the numbers sent unchanged.
     */
    UNKNOWN(0),
    ETHERNET(1),
    WIFI(2),
    MOBILE(3);

    private final int type;

    NetworkConnectionType(int type) {
        this.type = type;
    }

    static NetworkConnectionType fromConnectivityType(NetworkInfo networkInfo) {
        // With no active network the caller passes null, which gives UNKNOWN (0).
        if (networkInfo == null) {
            return UNKNOWN;
        }
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return WIFI;
            // All five mobile subtypes collapse into MOBILE (3).
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return MOBILE;
            // Any other type, such as Bluetooth or VPN, reports 0.
            default:
                return UNKNOWN;
        }
    }

    public int getType() {
        return type;
    }
}
