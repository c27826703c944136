/*
 * Forwards video calls to one static DisplayHost shared by all instances, separate from
 * DelegateFuncs' host. Without a host, the calls do nothing and the getters return 0.
 */
package com.pelmevex.android.service;

public class VideoFuncs
{
	private static  DisplayHost _host = null;
	
	public static DisplayHost getDisplayHost() {
		return _host;
	}
	
	public static void setDisplayHost(DisplayHost host) {
		_host = host;
	}
	
	public void pause() {
		if (_host != null) {
			_host.pause();
		}
	}
	
	public void play() {
		if (_host != null) {
			_host.play();
		}
	}
	
	public void setFrame(int x, int y, int width, int height) {
		if (_host != null) {
			_host.setFrame(x, y, width, height);
		}
	}
	
	/**
	 * With no host the playback time is 0, the same value reported at the start of playback.
	 */
	public float currentPlaybackTime() {
		float player_time = 0;
		if (_host != null) {
			player_time = _host.getCurrentPlaybackTime();
		}

		return player_time;
	}
	
	public void stop() {
		if (_host != null) {
			_host.stop();
		}
		
	}
	
	public int getControlStyle() {
		if (_host != null) {
			return _host.getControlStyle();
		}
		
		// 0 is also returned when no host is set, so it cannot tell "no host" apart from a style
		// of 0.
		return 0;
	}
	
	public void controlStyle(int controlStyle) {
		if (_host != null) {
			_host.setControlStyle(controlStyle);
		}
	}
}
