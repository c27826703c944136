/*
 * Operations a playback host offers: frame and playback control, control style, session and social
 * data, reward confirmation and opening URLs.
 */
package com.pelmevex.android.service;

import java.util.HashMap;

public interface DisplayHost
{
	void setFrame(int x, int y, int width, int height);
	void play();
	void pause();
	void newPlayer(String playerId);
	void rewardConfirmation();
	HashMap<String, String> getSession();
	HashMap<String, String> getSocialVars();
	void stop();
	float getCurrentPlaybackTime();
	void setControlStyle(int controlStyle);
	int getControlStyle();
	void openURL(String url);
}
