package com.pelmevex.android.service;

import com.pelmevex.android.workflow.AdState;

import java.util.HashMap;

/**
 * Service events. PelmevexAPI implements this and posts its user callbacks to the main thread.
 */
public interface PelmeVexServiceListener {
	public void onControllerCreated(AdState controller);
	public void onAdClosed (AdState controller, boolean rewardConf, HashMap<String, String> responseParams);
	public void onAdDidLoad (AdState controller);
	public void onAdDidFail (AdState controller);
	public void onError (int code, String message);
	public void onServiceStarted();
	public void onDeviceInitialized();
	public void onServiceStopped();
}
