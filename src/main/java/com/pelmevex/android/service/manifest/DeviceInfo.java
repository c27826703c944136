/*
 * Gathers device, network and app details and writes them as one flat JSON object. The getters
 * that use the context return null when it was built with a null context. toJSON uses putOpt,
 * which skips null values, so those keys are simply left out. The public IP, device id, tracking
 * opt-out and location come from static state on PelmeVexService.
 */
package com.pelmevex.android.service.manifest;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.StringifiedJSON;
import com.pelmevex.android.service.geography.Address;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo implements StringifiedJSON {

	final Context context;

	public DeviceInfo(Context c) {
		context = c;
	}

	public String getCarrier() {
		if (context == null) { return null; }
		TelephonyManager tm =(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperatorName();
	}

	/**
	 * Returns "None" when there is no active network and "WiFi" for Wi-Fi. Any other link falls
	 * into the last branch: "Mobile " followed by TelephonyManager's numeric network type, e.g.
	 * "Mobile 13" when getNetworkType returns 13.
	 */
	public String getConnectionType() {
		if (context == null) { return null; }
		TelephonyManager mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork == null) {
			return "None";
		}else if(activeNetwork.getType() ==  ConnectivityManager.TYPE_WIFI)
		{
			return "WiFi";
		}else
		{
			return "Mobile " + mTelephonyManager.getNetworkType();
		}
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getPackageName() {
		if (context == null) { return null; }
		return context.getPackageName();
	}

	public String getPublicIpAddress() {
		if (PelmeVexService.class == null) { return null;}
		Address adr = PelmeVexService.getAddress();
		return adr == null ? null : adr.ipAddress;
	}

	public String getScreenDPI() {
		if (context == null) { return null; }
		// The density value is returned as a string, e.g. a densityDpi of 480 gives "480".
		return "" + context.getResources().getDisplayMetrics().densityDpi;
	}

	public String getScreenSize() {
		if (context == null) { return null; }
		// The mask keeps only the size bits of screenLayout. Any value outside the four listed
		// sizes, including undefined, maps to "unknown".
		switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
        {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "unknown";
        }
	}

	public String getSystemAPI() {
		return "" + Build.VERSION.SDK_INT;
	}

	public String getSystemName() {
		return "Android";
	}

	public String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Inverts the opt-out flag: 0 when the user opted out of ad tracking, 1 otherwise.
	 */
	public int getTrackingFlag() {
		boolean opt = PelmeVexService.getAdTrackingOptOutFlag();
		if(opt == true)
		{
			return 0;
		}
		return 1;

	}

	public String getUID() {
		return PelmeVexService.getStoredDeviceId();
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject o = new JSONObject();
		toJSON(o);
		return o;
	}

	@Override
	public void toJSON(JSONObject to) throws JSONException {
		to.putOpt("public_ip_address", getPublicIpAddress());
		to.putOpt("package_name", getPackageName());
		to.putOpt("system_API", getSystemAPI());
		to.putOpt("system_name", getSystemName());
		to.putOpt("system_version", getSystemVersion());
		to.putOpt("model", getModel());
		to.putOpt("UID", getUID());
		// trk is an int and never null, so unlike the context-based keys it is always present.
		to.putOpt("trk", getTrackingFlag());
		to.putOpt("screen_size", getScreenSize());
		to.putOpt("screen_DPI", getScreenDPI());
		to.putOpt("carrier", getCarrier());
		to.putOpt("connection_type", getConnectionType());
		to.putOpt("language", getLanguage());
		to.putOpt("manufacturer", getManufacturer());
		to.putOpt("latitude", PelmeVexService.getLatitude());
		to.putOpt("longitude", PelmeVexService.getLongitude());
	}

}
