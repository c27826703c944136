package com.pelmevex.android.service.impl;

import java.util.HashMap;

/**
 * Every callback is a no-op here, so a subclass overrides only the events it needs.
 */
public class AdControllerListener {

	/**
	 * Ad has been created.
	 */
	public void onAdDidLoad() {
	}
	
	/**
	 * Ad has been downloaded.
	 */
	public void onAdReady() {
	}

	/**
	 * An error has occurred.
	 */
	public void onAdDidFail() {
	}

	/**
	 * Ad is now displayed.
	 */
	public void onAdShow() {
	}

	/**
	 * Ad is now destroyed.
	 */
	public void onAdDestroy() {
	}

	/**
	 * Ad is being cleaned up.
	 */
	public void onAdWillCleanup() {
	}

	/**
	 * Ad has been closed by the user.
	 */
	public void onAdClose() {
	}

	/**
	 * Reward confirmed by Ad response.
	 * 
	 * @param rewards
	 */
	public void onRewardConfirmation(HashMap<String,String> rewards) {
	}
	

}
