package com.renriria.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.ValueCallback;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * This class is an AsyncTask implemented to obtain the advertising ID for a Device.
 */
class AdvertisingIdFetchTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final ValueCallback<String> callback;

    AdvertisingIdFetchTask(final Context context, final ValueCallback<String> callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * A pre-condition for this method is that clients should not invoke this from the UI thread.
     * Fetches advertising ID from the device.
     *
     * @hide
     *
     * @param params - optional parameters that can be supplied to invocation
     * @return A string containing the identifier, otherwise returns null.
     */
    @Override
    protected String doInBackground(Void... params) {
        // Stays null when the lookup returns no info or throws. The callback then receives null
        // instead of an error.
        String advertisingId = null;
        try {
            final AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
            if (idInfo != null) {
                advertisingId = idInfo.getId();
            }
        } catch (Exception e) {
            // Every failure is only logged here. The task never rethrows, so the caller must treat
            // a null id as "unavailable".
            AdZoneLogger.sharedLogger().error("FetchIDFATask", "Failed to obtain Advertizing Id for device, "
                    + e.getMessage());
        }
        return advertisingId;
    }

    /**
     * Post execution hook to propagate advertising ID onto a value callback
     *
     * @hide
     *
     * @param result The advertising ID obtained from the device.
     */
    @Override
    protected void onPostExecute(String result) {
        // A null callback is allowed, and the result is simply dropped. onPostExecute runs on the
        // UI thread, so the callback does too.
        if (callback != null) {
            callback.onReceiveValue(result);
        }
    }
}
