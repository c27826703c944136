package com.renriria.sdk;

import android.content.Context;
import android.webkit.ValueCallback;

/**
 * The device's advertising id, fetched once per start by {@link AdvertisingIdFetchTask}.
 */
class IDFA {
    private static String advertisingId;

    private IDFA() {}

    /**
     * Fetches the id in the background and then tells the callback, on the main thread, whether
     * the SDK may go on: true when an id was found, or when {@code allowMissingId} lets it go on
     * without one (as on a device without Google Play services).
     */
    static void init(Context context, final ValueCallback<Object> callback, final boolean allowMissingId) {
        new AdvertisingIdFetchTask(context, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String id) {
                advertisingId = id;
                AdZoneLogger.sharedLogger().debug("IDFA", "Advertising id " + (id == null ? "unavailable" : "obtained"));
                if (callback != null) {
                    callback.onReceiveValue(id != null || allowMissingId);
                }
            }
        }).execute();
    }

    /**
     * The id for the boot data; empty while none is known.
     */
    static String get() {
        return advertisingId == null ? "" : advertisingId;
    }
}
