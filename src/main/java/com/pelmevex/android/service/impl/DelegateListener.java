/*
 * Callbacks Delegate fires on readiness, new players and reward confirmation.
 */
package com.pelmevex.android.service.impl;

public interface DelegateListener {
	
	public void onDelegateReady(Delegate delegate);
	
	public void onNewPlayer(String playerId);
	
	public void onRewardConfirmation();

}
