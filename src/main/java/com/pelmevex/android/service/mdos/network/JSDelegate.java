/*
 * Combines AndroidDelegate with ProxyInterface and adds calls for app background and foreground,
 * closing, orientation changes, player duration and state events, asset lookup and start.
 */
package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.service.mdos.local.AndroidDelegate;

import java.util.Map;

import mdos.ProxyInterface;

public interface JSDelegate extends ProxyInterface, AndroidDelegate {
	void applicationDidEnterBackground();
	void applicationWillEnterForeground();
	void onWillClose();
	void orientationDidChange(int status, int duration, int orientation);
	void orientationWillChange();
	Map<String, String> getAssets();
	void playerDurationAvailable();
	void playerPlaybackDidFinish();
	void playerPlaybackStateDidChange();
	void shouldRotateToOrientation(String orientation);
	void start();
}
