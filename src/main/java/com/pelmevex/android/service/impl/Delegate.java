/*
 * Implements the native side of an ad's script bridge: it answers queries about session, device
 * and orientation, opens URLs and passes on lifecycle events. Session and system data are built
 * fresh from PelmeVexService statics and Build fields on each call. Events such as a new player,
 * readiness and reward confirmation go to one static DelegateListener shared by every Delegate,
 * and close is reported to the service as an ad-closed notification with an empty bundle.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.pelmevex.android.Orientation;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.mdos.local.AndroidDelegate;
import com.pelmevex.android.service.mdos.local.Player;
import com.pelmevex.android.service.mdos.network.JSDelegate;

import java.util.HashMap;

public class Delegate implements AndroidDelegate {

	private final PelmeVexService context;

	private JSDelegate jsDelegate;
	
	private boolean ready = false;
	
	private static final String CALENDAR_KEY = "calendar";

	private static final String MODEL_KEY = "model";

	private static final String MANU_KEY = "manu";

	private static final String VIBRATE_KEY = "vibrate";

	private static final String CAMERA_KEY = "camera";

	private static final String OPTOUT_KEY = "trk";
	
	private static final String OSVER_KEY = "osver";

	private static final String SDKVER_KEY = "sdkver";

	private static final String CARRIER_KEY = "carrier";

	private static final String PUBLIC_IP_ADDRESS = "public_ip_address";
	
	private static final String LONG_KEY = "long";

	private static final String LAT_KEY = "lat";

	private static final String APPID_KEY = "appid";

	private static final String SID_KEY = "sid";

	private static final String UDID_KEY = "udid";
	
	private static final String BUNDLE_KEY = "bundleIdentifier";
	
	private static final String SYSTEM_NAME_KEY = "systemName";

	private static final String UID_KEY = "UID";

	private static final String SYSTEM_VERSION_KEY = "systemVersion";
	
	private String getAndroidId() {
		return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Volatile, so a getPlayer call on another thread sees the player most recently set by
	 * _newPlayer.
	 */
	private volatile Player player;

	private Orientation orientation;

	private HashMap<String, String> socialVars;

	private String adId;
	
	/**
	 * Orientation starts as portrait and the social variables as an empty map.
	 */
	public Delegate(PelmeVexService context){
		this.context = context;
		this.orientation = Orientation.PORTRAIT;
		this.socialVars = new HashMap<String, String>();
	}
	
	@Override
	public Player _newPlayer(String data){
		Loggy.delegate("newPlayer("+data+")");
		player = new Player(this.context,data);
		if (Delegate.listener != null)
			Delegate.listener.onNewPlayer(data);
		return player;
	}

	@Override
	public boolean attribution(HashMap<String, String> data) {
		// Always reports success without using data.
		return true;
	}

	@Override
	public void close() {
		Loggy.delegate("close()");		
		this.context.notify("ad-closed", new Bundle());
	}

	/**
	 * @return the adId
	 */
	public String getAdId() {
		return adId;
	}

	public Context getContext() {
		Loggy.delegate("getContext()");
		return this.context;
	}

	@Override
	public int getOrientation() {
		Loggy.delegate("getOrientation");
		return this.orientation.getValue();
	}

	public Player getPlayer() {
		return this.player;
	}

	@Override
	public HashMap<String, String> getSession() {
		Loggy.delegate("getSession()");
		
		HashMap<String,String> sessionMap = new HashMap<String,String>();

		sessionMap.put(UDID_KEY, PelmeVexService.getStoredDeviceId());
		
        sessionMap.put(SID_KEY, PelmeVexService.getSessionId());
        
        sessionMap.put(APPID_KEY, PelmeVexService.getAppId());
		
        sessionMap.put(BUNDLE_KEY, PelmeVexService.getAppBundle());
        
        sessionMap.put(OPTOUT_KEY, PelmeVexService.getAdTrackingOptOutFlag() + "");

		sessionMap.put(LAT_KEY, PelmeVexService.getLatitude() + "");
		sessionMap.put(LONG_KEY, PelmeVexService.getLongitude() + "");

		sessionMap.put(CARRIER_KEY, PelmeVexService.getCarrier());
		
		sessionMap.put(MODEL_KEY, Build.MODEL);
		sessionMap.put(MANU_KEY, Build.MANUFACTURER);

		sessionMap.put(OSVER_KEY, Build.VERSION.RELEASE);
		sessionMap.put(SDKVER_KEY, "1.8.2");

		// device capabilities: vibrate, camera, calendar
		sessionMap.put(VIBRATE_KEY,  PelmeVexService.canVibrate() + "");
        sessionMap.put(CAMERA_KEY,   PelmeVexService.canTakePhoto() + "");
        sessionMap.put(CALENDAR_KEY, PelmeVexService.canWriteCalendar() + "");
		
        sessionMap.put(PUBLIC_IP_ADDRESS, PelmeVexService.getPublicIpAddress() + "");
        
		Loggy.delegate("sessionMap: "+sessionMap);

		return sessionMap;
	}

	@Override
	public HashMap<String, String> getSocialVars() {
		Loggy.delegate("getMbrixVars()");
		return this.socialVars;
	}

	@Override
	public HashMap<String, String> getSystemInfo() {
		HashMap<String, String> data = new HashMap<String, String>();
		// systemName holds the numeric API level, not an OS name.
		data.put(SYSTEM_NAME_KEY, Build.VERSION.SDK_INT + "");
		data.put(SYSTEM_VERSION_KEY, Build.VERSION.RELEASE);
		data.put(UID_KEY, getAndroidId());
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		// Masking keeps only the size class; classes 3 and above, the large and extra-large sizes
		// in Android's Configuration constants, get a fixed prefix on the model name.
		int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;	
		if (screenSize >= 3) {
			data.put(MODEL_KEY,"iPad " + Build.MODEL);
		}
		else {
			data.put(MODEL_KEY, Build.MODEL);
		}

		return data;
	}

	public JSDelegate getJSDelegate() {
		return this.jsDelegate;
	}
	
	public boolean isReady() {
		return ready;
	}

	@Override
	public void openURL(String openURL) {
		Loggy.delegate("openUrl("+openURL+")");		
		Intent i = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is required because the activity is started from the service context rather
		// than from an Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(Uri.parse(openURL));
		this.context.startActivity(i);
	}

	@Override
	public void ready() {
		Loggy.delegate("ready()");
		// The script delegate's start(), when there is one, runs before ready is set and the
		// listener is called, so an exception there leaves ready false.
		if (this.jsDelegate != null)
			this.jsDelegate.start();
		ready = true;
		if (Delegate.listener != null)
			Delegate.listener.onDelegateReady(this);
	}

	@Override
	public void rewardConfirmation() {
		Loggy.delegate("rewardConfirmation()");		
		if (Delegate.listener != null)
			Delegate.listener.onRewardConfirmation();
	}

	/**
	 * @param adId
	 *            the adId to set
	 */
	public void setAdId(String adId) {
		this.adId = adId;
	}

	public void setOrientation(Orientation val){
		this.orientation = val;
	}

	public void setSocialVars(HashMap<String, String> data) {
		this.socialVars = data;
	}

	@Override
	public boolean twitterCanTweet() {
		// Always true; nothing is checked.
		Loggy.delegate("twitterCanTweet()");
		return true;
	}
	
	
	/**
	 * Replaces the one listener shared by all Delegate instances; passing null silences the
	 * callbacks, since every call site checks for null.
	 */
	public static void setListener(DelegateListener val) {
		listener = val;
	}
	
	private static DelegateListener listener;

}
