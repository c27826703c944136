package com.pelmevex.android.api;

/**
 * Callbacks delivered by PelmevexAPI on the main thread; onAdRewardConfirmation receives the
 * zone.
 */
public interface IAdEventsListener {	
	public void onStarted(String message);
	public void onAdReady(String zone);
	public void onAdUnavailable(String zone);
	public void onAdShown(String zone);
	public void onAdClicked(String zone);
	public void onAdClosed(String zone);
	public void onAdRewardConfirmation(String appId);
}
