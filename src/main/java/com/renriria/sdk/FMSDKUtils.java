package com.renriria.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * A class for holding common functions throughout the SDK.
 */
public class FMSDKUtils {

    private FMSDKUtils() {}

    @TargetApi(Build.VERSION_CODES.KITKAT)
    static boolean executeJavaScriptOnWebview( final String script, WebView webView, final String tag){
        if(TextUtils.isEmpty(script) || webView == null){
            return false;
        }

        AdZoneLogger.sharedLogger().debug(tag, " executeJavaScriptOnWebview , script = " + script );
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                logEvaluationResult(result);
            }

            void logEvaluationResult(String result){
                AdZoneLogger.sharedLogger().debug(tag, "executed script: " + script);
            }
        } );

        return true;

    }

    static boolean executeJavaScriptWithDelay( final String script, final WebView webView, final String tag){
        if(TextUtils.isEmpty(script) || webView == null){
            return false;
        }

        // The delay is in milliseconds.
        final int LOAD_DISPLAY_AD_DELAY = 175;

        try {
            AdZoneLogger.sharedLogger().debug(tag, " executeJavaScriptWithDelay , script = " + script + " after a delay.");

            Runnable command = new Runnable() {
                @Override
                public void run() {
                    executeJavaScriptOnWebview(script, webView, tag);
                }
            };
            // The Handler binds to the calling thread's Looper. On a thread without one the
            // constructor throws, and the catch turns that into false.
            Handler notifier = new Handler();
            // postDelayed returns false when the Looper is exiting; then the method returns false.
            if (notifier.postDelayed(command, LOAD_DISPLAY_AD_DELAY)){
                return true;
            }
        } catch (Exception e) {
            Log.d(tag, "Failed to create notifier on page load " + e.getMessage() );
        }
        return false;
    }

    /**
     * A method to check if a mask contains a flag.
     * @param mask
     * @param flag
     * @return true when the mask contains the flag.  false otherwise.
     */
    public static boolean bitMaskHasFlag(int mask, int flag) {
        // True if any bit of flag is set in mask: mask 0b0110 with flag 0b0011 gives true. A zero
        // flag always gives false.
        return (mask & flag) != 0;
    }

    /**
     * A method to convert individual pixels to device-independent dips.
     * @param pixel the value to convert.
     * @param displayMetrics the display metrics of the device.
     * @return an integer representing the converted pixels.
     */
    public static int convertToDips(int pixel, DisplayMetrics displayMetrics) {
        // Null metrics return the input unchanged.
        if (displayMetrics == null) {
            return pixel;
        }
        // Rounds to nearest for non-negative input: 301 px at density 2.0 gives 150.5 + 0.5, so
        // 151.
        return (int) (((float) pixel / displayMetrics.density) + 0.5f);
    }

    /**
     * A method to convert device-independent dips to pixels for the target device.
     * @param dip the value to convert.
     * @param displayMetrics the display metrics of the device.
     * @return an integer representing the converted dips.
     */
    public static int convertToPixels(int dip, DisplayMetrics displayMetrics) {
        // Null metrics return the input unchanged.
        if (displayMetrics == null) {
            return dip;
        }
        // Truncates: 33 dip at density 1.5 gives 49.5, so 49.
        return (int) (dip * displayMetrics.density);
    }

    /**
     * Determines the type of network connection available at the time of accessing this information.
     *
     * @return One of the {@link NetworkConnectionType} values describing
     * the type of network connection that is currently enabled on the
     * host device.
     */
    public static NetworkConnectionType getActiveNetworkType(Context context) {
        if (context == null) {
            return NetworkConnectionType.UNKNOWN;
        }

        // Without ACCESS_NETWORK_STATE the answer is UNKNOWN, before ConnectivityManager is
        // queried.
        if (!isAndroidPermissionGranted(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return NetworkConnectionType.UNKNOWN;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
            return NetworkConnectionType.fromConnectivityType(connectivityManager.getActiveNetworkInfo());
        }

        return NetworkConnectionType.UNKNOWN;
    }

    /**
     * Retrieves the bundle identifier, which is the SDK's package name.
     *
     * @return a string that represents the bundle identifier.
     */
    public static String getApplicationBundleId() {
        // A fixed SDK package name, not the host application's.
        return "com.renriria.sdk";
    }

    /**
     * A method to return the last known GPS location.
     * @param context the current Android context.
     * @return a Location object representing the last known GPS location.  null otherwise.
     */
    public static Location getLastKnownGPSLocation(Context context) {
        if (context == null) {
            return null;
        }

        // GPS needs fine location, while the network provider accepts fine or coarse.
        if (!isAndroidPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return null;
        }

        // locationManager.getLastKnownLocation may return null, but will not crash.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * A method to return the last known network location.
     * @param context the current Android context.
     * @return a Location object representing the last known network location.  null otherwise.
     */
    public static Location getLastKnownNetworkLocation(Context context) {
        if (context == null) {
            return null;
        }

        if (!isAndroidPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                !isAndroidPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return null;
        }

        // locationManager.getLastKnownLocation may return null, but will not crash.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * A method for returning the device model name.
     * @return the device model {@code String}.
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * A method to return the more recent location.  It will compare the last provided GPS location and the last
     * provided network location.  It will return the more recent of the two.
     * @param context the current Android context.
     * @return a Location object representing the most recent location provided by the system.  null otherwise.
     */
    public static Location getRecentKnownLocation(Context context) {
        Location gpsLocation = getLastKnownGPSLocation(context);
        Location networkLocation = getLastKnownNetworkLocation(context);

        if (gpsLocation == null) {
            return networkLocation;
        } else if (networkLocation == null) {
            return gpsLocation;
        } else {
            // The newer fix by time wins; equal times pick the network location.
            return (gpsLocation.getTime() > networkLocation.getTime()) ? gpsLocation : networkLocation;
        }
    }

    /**
     * @return a string for representing the SDK's version.
     */
    public static String getVersion() {
        return "2.1.0";
    }

    /**
     * A method to check if the permission has been granted on the Android device.
     *
     * @param context              the context of the application.
     * @param androidPermissionName the name of the Android permission.
     * @return <b>true</b> if the permission has been granted. <b>false</b> otherwise.
     */
    public static boolean isAndroidPermissionGranted(Context context, String androidPermissionName) {
        // A null or empty name and a null context both count as not granted.
        if (TextUtils.isEmpty(androidPermissionName)) {
            return false;
        }
        if(context == null) {
            return false;
        }

        return ContextCompat.checkSelfPermission(context, androidPermissionName) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A method to check if there is an active network.
     *
     * @param context the current Android context.
     * @return <b>true</b> if the network is available. <b>false</b> otherwise.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        // Requires an active network that is connected, not just present.
        return cm != null &&
                cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnected();
    }
}
