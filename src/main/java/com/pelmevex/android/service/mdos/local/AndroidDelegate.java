/*
 * Declares what a host provides: attribution, a tweet-ability check, lifecycle signals, player
 * creation, session and system data, orientation and opening URLs.
 */
package com.pelmevex.android.service.mdos.local;

import java.util.HashMap;
import java.util.Map;

public interface AndroidDelegate {
	boolean attribution(final HashMap<String,String> jsonObject);
	boolean twitterCanTweet();
	void ready();
	void rewardConfirmation();
	void close();
	Player _newPlayer(String url);
	
	Map<String,String> getSocialVars();
	Map<String, String> getSession();
	Map<String,String> getSystemInfo();
	int getOrientation();
	void openURL(String url);
}
