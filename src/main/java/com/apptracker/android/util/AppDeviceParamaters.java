package com.apptracker.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.util.HashMap;

public class AppDeviceParamaters {

	// failed requests per placement, by kind
	private static final HashMap<String, Integer> dataErrors = new HashMap<>();
	private static final HashMap<String, Integer> networkErrors = new HashMap<>();

	public static boolean isPackageInstalled(Context context, String packageName) {
		if (packageName == null || packageName.isEmpty()) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static int[] getScreenWidthHeight(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		return new int[]{metrics.widthPixels, metrics.heightPixels};
	}

	public static synchronized void increaseDataError(String placement) {
		dataErrors.merge(placement, 1, Integer::sum);
	}

	public static synchronized void increaseNetworkError(String placement) {
		networkErrors.merge(placement, 1, Integer::sum);
	}

	public static synchronized void resetErrorCount(String placement) {
		dataErrors.remove(placement);
		networkErrors.remove(placement);
	}
}
