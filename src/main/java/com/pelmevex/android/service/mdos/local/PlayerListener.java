/*
 * Receives commands from Player and reports the current playback position in milliseconds.
 */
package com.pelmevex.android.service.mdos.local;

public interface PlayerListener {
	int currentPlaybackTime();
	void pause();
	void play();
	void setControlStyle(int controlStyle);
	void setFrame(final int x, final int y, final int width, final int height);
	void setFullscreen();
	void stop();
}
