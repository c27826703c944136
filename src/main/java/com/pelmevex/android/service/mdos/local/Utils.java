/*
 * Static helpers that copy string values between Bundles and maps, compare such maps, and read
 * orientation, screen size, clock values, storage state, and URL or JSON validity. hashMapToBundle
 * with a suffix and bundleToHashMap with the same suffix form a pair: keys gain the suffix on the
 * way in, and only suffixed keys come back, still carrying it.
 */
package com.pelmevex.android.service.mdos.local;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * Copies every key with getString; a null Bundle gives an empty map, and a non-string value
	 * maps to null.
	 */
	public static HashMap<String,String> bundleToHashMap(Bundle data) {
		HashMap<String, String> ret = new HashMap<String, String>();
		if(null == data) return ret;
		for(String key : data.keySet())
			ret.put(key, data.getString(key));
		return ret;
	}

	public static HashMap<String, String> bundleToHashMap(Bundle init, String nameSuffix) {

		HashMap<String, String> targets = new HashMap<String, String>();

		if (null == init) {
			return targets;
		}

		for (String target : init.keySet()) {

			// Keeps only keys that end with the given suffix, as hashMapToBundle writes them.
			if (target.endsWith(nameSuffix)) {
				targets.put(target, init.getString(target));
			}

		}

		return targets;

	}
	
	/**
	 * Any orientation other than portrait, including undefined, is reported as landscape.
	 */
	public static String getDeviceOrientation(final Context context) {

		return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape";

	}

	/**
	 * The context must be an Activity or the cast throws; the result puts height first, e.g.
	 * 1920x1080 for a portrait screen 1080 pixels wide.
	 */
	public static String getDeviceResolution(final Context context) {

		final DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;

		return Integer.toString(height) + "x" + Integer.toString(width);

	}
	
	/**
	 * Whole seconds since the Unix epoch, truncated by integer division.
	 */
	public static String getEpochTime() {

		return Long.toString(System.currentTimeMillis() / 1000);
		
	}
	
	/**
	 * Returns only the millisecond field of the current second, 0 to 999, not a full timestamp.
	 */
	public static String getTimeMiliSeconds(){
		Calendar rightNow =Calendar.getInstance();	
		return Long.toString(rightNow.get(Calendar.MILLISECOND));
	}

	public static String getTimeStamp() {

		// Uses the default locale's short date and time pattern.
		SimpleDateFormat simpleDateFmt = new SimpleDateFormat();
		return simpleDateFmt.format(new Date());
	}
	
	public static Bundle hashMapToBundle(Map<String,String> targets) {
		Bundle ret = new Bundle();
		if(null == targets) return ret;
		for(String key : targets.keySet())
			ret.putString(key, targets.get(key));
		return ret;
	}

	/**
	 * Writes into init and returns it; init must be non-null unless targets is null.
	 */
	public static Bundle hashMapToBundle(Map<String, String> targets, Bundle init) {
		
		if (null == targets) {
			return init;
		}
		
		for (String key : targets.keySet()) {
			init.putString(key, targets.get(key));
		}
		
		return init;
		
	}
	
	public static Bundle hashMapToBundle(Map<String, String> targets, Bundle init, String suffix) {

		if (null == targets) {
			return init;
		}
		
		for (String key : targets.keySet()) {
			// For example, key "age" with suffix "_t" is stored as "age_t".
			init.putString(key + suffix, targets.get(key));
		}
		
		return init;
		
	}
	
	public static JSONObject isDFPReponseJSON(String response) {
		try
		{
			JSONObject data = new JSONObject(response);
			return data;
		}
		catch(JSONException jsonException)
		{
			return null;
		}
	}

	public static boolean isSdCardPresent() {
		boolean isPresent = false;
		if ((Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED))
		{
			//Present
			isPresent = true;
		}
		
		return isPresent;
	}
	
	public static boolean isValidURL(String url) {
		try
		{
			new URL(url);
			return true;
		}
		catch(MalformedURLException ex)
		{
			return false;
		}
	}

	/**
	 * Both maps must be non-null; equal sizes plus a match for every key of the first map let the
	 * one-way loop prove equality.
	 */
	public static boolean targetsEqual(Map<String, String> targets1, Map<String, String> targets2) {

		if (targets1.size() != targets2.size()) {
			return false;
		}

		for (String key : targets1.keySet()) {

			String value1 = targets1.get(key);
			String value2 = targets2.get(key);

			// A null value matches only a null value stored under the same key.
			if (value1 == null ? value2 != null || !targets2.containsKey(key) : !value1.equals(value2)) {
				return false;
			}

		}

		return true;

	}

}
