/*
 * Locks and restores the orientation of the activity that shows an ad. The activity is held only
 * weakly, so once the host is gone the public calls return false. setOrientation first asks
 * isOrientationAllowed whether the host's manifest entry lets the forced orientation take effect.
 * It then stores the flags, and applyOrientation chooses one of three results: the forced
 * orientation, free sensor rotation, or a lock to the orientation now on screen. The first forced
 * change saves the earlier requested orientation in originalOrientation, and restoreOrientation
 * puts that value back and clears it.
 */
package com.renriria.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.view.Surface;

import java.lang.ref.WeakReference;

/**
 * Controls the requested orientation of the activity hosting an ad.
 *
 */

class AdOrientationController {

    /**
     * Weak so the controller never keeps a finished activity alive; each method reads it once and
     * treats null as failure.
     */
    @NonNull
    private final WeakReference<Activity> activityRef;
    /**
     * Requested orientation of the host before the first forced change; null means there is
     * nothing to restore. It is kept until restoreOrientation clears it, so repeated forced
     * changes keep the earliest value.
     */
    private Integer originalOrientation = null;
    private boolean allowOrientation = true;
    private ForceOrientation forcedOrientation = ForceOrientation.NONE;
    /**
     * When true, isOrientationAllowed skips the manifest check and accepts any forced orientation.
     */
    private boolean ignoreRequests = false;

    AdOrientationController(Activity activity, boolean ignoreRequests){
        this.activityRef = new WeakReference<>(activity);
        this.ignoreRequests = ignoreRequests;
    }

    /**
     * Turns a display rotation and the configuration's portrait or landscape value into an
     * ActivityInfo constant that locks the current look. Portrait at ROTATION_90 or ROTATION_180
     * gives reverse portrait, and any other portrait rotation gives portrait. Landscape at
     * ROTATION_0 or ROTATION_90 gives landscape, at ROTATION_180 or ROTATION_270 reverse
     * landscape, and anything else landscape. Any other orientation value falls back to portrait
     * with a debug log. Example: portrait at ROTATION_180 gives
     * SCREEN_ORIENTATION_REVERSE_PORTRAIT.
     */
    static int toActivityOrientation(int rotation, int orientation) {
        int screenOrientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            switch (rotation) {
                case Surface.ROTATION_90:
                case Surface.ROTATION_180:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_90:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        } else {
            AdZoneLogger.sharedLogger().debug(TAG, "Failed to get screen orientation, applying default orientation : portrait.");
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        return screenOrientation;
    }

    /**
     * Reads the live rotation and configuration of the activity and maps them through
     * toActivityOrientation; applyOrientation uses this to freeze the screen as it is.
     */
    public static int currentOrientation(@NonNull final Activity activity) {
        return toActivityOrientation(
                activity.getWindowManager().getDefaultDisplay().getRotation(),
                activity.getResources().getConfiguration().orientation
        );
    }

    /**
     * Returns false when the host is gone or setRequestedOrientation throws, and true once the new
     * orientation is requested.
     */
    private boolean forceOrientation(int activityInfoOrientation){
        Activity host = activityRef.get();
        if(host == null){
            return false;
        }

        AdZoneLogger.sharedLogger().debug(TAG, "Attempt to force Orientation " + activityInfoOrientation);
        try {
            // Only the first value is kept, so a later restore returns to the orientation before
            // the ad, not to an earlier forced one.
            if (originalOrientation == null) {
                originalOrientation = host.getRequestedOrientation();
            }

            host.setRequestedOrientation(activityInfoOrientation);
            return true;
        }catch (Exception e){
            AdZoneLogger.sharedLogger().error(TAG, "Unable to force orientation as requested from Ad creative ");
        }

        return false;
    }

    private boolean applyOrientation() {
        Activity host = activityRef.get();
        if(host == null){
            AdZoneLogger.sharedLogger().debug(TAG,"Cannot apply Orientation on destroyed activity ");
            return false;
        }

        // A forced orientation other than NONE wins over allowOrientation.
        if( forcedOrientation != null && forcedOrientation.getScreenOrientation() != ForceOrientation.NONE.getScreenOrientation()){
            return forceOrientation(forcedOrientation.getScreenOrientation());
        }else if(allowOrientation){
            // This branch saves no originalOrientation, so restoreOrientation only has something
            // to restore if an earlier forced change saved it.
            host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            return true;
        }else{
            int activityOrientation;

            try {
                activityOrientation = currentOrientation(host);
            }catch (Exception e){
                AdZoneLogger.sharedLogger().error(TAG,"Failed to get current Orientation " + e.getMessage());
                // If reading rotation or configuration throws, the lock falls back to portrait.
                activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }

            return forceOrientation(activityOrientation);
        }
    }

    /**
     * Returns false if the host is gone, nothing was saved, or a call throws. A saved fixed
     * portrait or landscape value is replaced at once by SCREEN_ORIENTATION_SENSOR, so the
     * activity then rotates freely. Other saved values, such as unspecified, stay as set. Clearing
     * the saved value lets the next forced change capture a fresh one.
     */
    boolean restoreOrientation() {
        try{
            Activity host = activityRef.get();
            if(host != null && originalOrientation != null) {
                host.setRequestedOrientation(originalOrientation);
                if(originalOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        || originalOrientation ==  ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                originalOrientation = null;
                return true;
            }
        }catch (Exception e){
            AdZoneLogger.sharedLogger().error(TAG, "Unable to reset original orientation, " + e.getMessage());
        }

        return false;
    }


    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    boolean isOrientationAllowed(ForceOrientation forcedOrientation){
        boolean isOrientationAllowed = true;

        // A null or NONE forced orientation, or ignoreRequests, allows the request without looking
        // at the manifest.
        if( forcedOrientation != null && forcedOrientation.getScreenOrientation() != ForceOrientation.NONE.getScreenOrientation() && !ignoreRequests) {

            try {
                Activity host = activityRef.get();
                if(host == null){
                    return false;
                }

                ComponentName componentName = new ComponentName(host, host.getClass());
                PackageManager pManager = host.getPackageManager();
                ActivityInfo activityInfo = pManager.getActivityInfo(componentName,0);

                // An activity without a fixed manifest orientation passes only if its
                // configChanges has both CONFIG_ORIENTATION and CONFIG_SCREEN_SIZE. An activity
                // with a fixed orientation passes only if that orientation equals the forced one.
                // Example: a manifest locked to portrait with landscape forced gives false.
                if(activityInfo.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {

                    if(!FMSDKUtils.bitMaskHasFlag(activityInfo.configChanges,ActivityInfo.CONFIG_ORIENTATION)
                            || !FMSDKUtils.bitMaskHasFlag(activityInfo.configChanges,ActivityInfo.CONFIG_SCREEN_SIZE)){
                        isOrientationAllowed = false;
                    }

                }else if(activityInfo.screenOrientation != forcedOrientation.getScreenOrientation()){
                    isOrientationAllowed = false;
                }

            } catch (PackageManager.NameNotFoundException nameNotFound) {
                // An activity with no package manager entry is treated as not allowing the change.
                isOrientationAllowed = false;
            }
        }

        return isOrientationAllowed;
    }

    /**
     * Entry point. A null forced orientation becomes NONE, then the request is checked, stored and
     * applied. When it is refused, the stored flags keep their earlier values and false is
     * returned.
     */
    boolean setOrientation(boolean allowOrientation, ForceOrientation forcedOrientation) {
        if(forcedOrientation == null){
            forcedOrientation = ForceOrientation.NONE;
        }

        AdZoneLogger.sharedLogger().debug(TAG, "Attempt to set Orientation with allowOrientation= " + allowOrientation + " and forcedOrientation= " + forcedOrientation.getLabel());

        if(isOrientationAllowed(forcedOrientation)) {
            this.allowOrientation = allowOrientation;
            this.forcedOrientation = forcedOrientation;
            return applyOrientation();
        }else{
            AdZoneLogger.sharedLogger().error(TAG, "Unable to set orientation as requested from Ad creative, check manifest (configChange and setSize)");
        }

        return false;
    }

    Integer getOriginalOrientation() {
        return originalOrientation;
    }

    static private final String TAG = "AdOrientationController";
}
