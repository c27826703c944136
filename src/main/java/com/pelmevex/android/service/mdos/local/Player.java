/*
 * Holds the position, size, timing and playback state of one video player identified by a URL, and
 * forwards commands to an attached PlayerListener when one is set. Without a listener, play, pause
 * and stop only update the locally stored playback state. With one, the commands are forwarded and
 * the stored state changes only through setPlaybackState. Times are kept in milliseconds and
 * reported in seconds through TIME_FACTOR. The fields are volatile so that values written on one
 * thread are visible to readers on another.
 */
package com.pelmevex.android.service.mdos.local;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.player.PlaybackState;

public class Player {

	/**
	 * Milliseconds per second; stored times are divided by this to give seconds.
	 */
	private static final int TIME_FACTOR = 1000;

	private final String url;
	
	/**
	 * Times are in milliseconds, playbackState holds PlaybackState codes, and controlStyle starts
	 * at 1 and is set to 2 by setFullscreen.
	 */
	private volatile int x,y,width,height, duration, currentPlaybackTime, playbackState, controlStyle;

	private volatile PlayerListener listener;
	
	private final PelmeVexService context;
	
	public Player(final PelmeVexService context, final String url) {

		this.context = context;
		this.url = url;
		this.x = 0;
		this.y = 0;
		this.width = 0;
		this.height = 0;
		this.duration = 0;
		this.currentPlaybackTime = 0;
		this.playbackState = 0;
		this.controlStyle = 1;
	}
	
	/**
	 * Maps PlaybackState codes to names for logging; an unknown code prints as its number, so 7
	 * gives "7".
	 */
	private String playbackStateToString(int state) {
		switch (state) {
		case 0:
			return "Stopped";
		case 1:
			return "Playing";
		case 2:
			return "Paused";
		case 3:
			return "Interrupted";
		case 4:
			return "Seeking forward";
		case 5:
			return "Seeking backward";
		default:
			return "" + state;
		}
	}

	public void _setFrame(final int x, final int y, final int width, final int height) {

		Loggy.player("setFrame(" + x + ", " + y + ", " + width + ", " + height + ")");

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		if (listener != null) {
			listener.setFrame(x, y, width, height);	
		}

	}

	public void controlStyle(int controlStyle) {

		if (listener != null) {
			listener.setControlStyle(controlStyle);
		}

		this.controlStyle = controlStyle;

	}

	/**
	 * With a listener, pulls the live position and caches it, so later reads without a listener
	 * return the last value; 2500 ms yields 2.5.
	 */
	public float currentPlaybackTime() {

		if (listener != null) {
			currentPlaybackTime = listener.currentPlaybackTime();
			Loggy.player("currentPlaybackTime(" + (float)currentPlaybackTime/TIME_FACTOR + ")");
			return (float)currentPlaybackTime/TIME_FACTOR;
		}

		Loggy.player("currentPlaybackTime((" + (float)currentPlaybackTime/TIME_FACTOR + "))");
		return (float)currentPlaybackTime/TIME_FACTOR;

	}

	public float duration() {
		Loggy.player("duration():" + duration/1000);
		return (float)duration/TIME_FACTOR;
	}

	public int getControlStyle() {
		return controlStyle;
	}

	public int getCurrentPlaybackTime() {
		return currentPlaybackTime;
	}

	public int getHeight() {
		return height;
	}

	public String getUrl() {
		return url;
	}

	public int getWidth() {
		return width;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void pause() {

		Loggy.player("pause()");

		if (listener != null) {
			listener.pause();
		} else {
			playbackState = PlaybackState.PAUSED;
		}
	}

	public void play() {

		Loggy.player("play()");

		if(null != listener) {
			listener.play();
		} else {
			playbackState = PlaybackState.PLAYING;
		}
	}


	/**
	 * 
	 *CurrentPlaybackTime is same as duration
	 */
	public void setEndPlaybackTime() {
		// A later currentPlaybackTime() call still replaces this value if a listener is attached.
		currentPlaybackTime = duration;
	}

	public int playbackState() {

		Loggy.player("playbackState(): " + playbackStateToString(playbackState));

		return playbackState;
	}


	public void setDuration(int duration) {
		this.duration = duration;		
	}



	public void setFullscreen() {

		Loggy.player("setFullscreen()");

		if(null != listener) {
			listener.setFullscreen();
		}

		this.controlStyle = 2;
	}

	public void setPlaybackState(int state) {
		this.playbackState = state;
	}


	public void setlistener(PlayerListener listener) {
		this.listener = listener;
	}

	public void stop() {

		Loggy.player("stop()");

		if (listener != null) {
			listener.stop();
		} else {

			playbackState = 0;
		}
	}
}
