/*
 * Sends one request to the URL given as the first argument on a background thread, with the
 * connection wrapped by Firebase Performance instrumentation, and ignores the response body.
 */
package com.ironsource.sdk.utils;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.HttpURLConnection;
import java.net.URL;

public class IronSourceAsyncHttpRequestTask extends AsyncTask<String, Integer, Integer> {

    @Override
    protected Integer doInBackground(String... params) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(params[0]);
            con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            con.setConnectTimeout(3000);
            con.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }

        }

        // Returns 1 whether or not the request succeeded; any exception, including a missing first
        // argument, is only printed.
        return 1;
    }

}
