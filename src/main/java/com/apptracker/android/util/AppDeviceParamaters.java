/*
 * Device queries: whether a package is installed, asked of the PackageManager, and the display
 * size in pixels.
 */
package com.apptracker.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

public class AppDeviceParamaters {

	public static boolean isPackageInstalled(Context context, String packageName) {
		// Null or empty names get false before the package manager is asked.
		if (packageName == null || packageName.isEmpty()) {
			return false;
		}
		try {
			// Flags 0 fetches only basic info; the lookup itself is the test, and its result is
			// discarded.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static int[] getScreenWidthHeight(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Width comes first; both follow the current orientation, so they swap on rotation.
		return new int[]{metrics.widthPixels, metrics.heightPixels};
	}

	// a placement's failed requests: nothing in the SDK reads a count back, so none is kept
	public static void increaseDataError(String placement) {
	}

	public static void increaseNetworkError(String placement) {
	}

	public static void resetErrorCount(String placement) {
	}
}
