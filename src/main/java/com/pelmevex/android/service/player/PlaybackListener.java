/*
 * Receives playback start, pause and stop events, and seek start and stop events.
 */
package com.pelmevex.android.service.player;

public interface PlaybackListener {
	
	void onPlaybackPaused();
	void onPlaybackStarted();
	void onPlaybackStopped();
	void onSeekBackwardStarted();
	void onSeekForwardStarted();
	void onSeekStopped();
}
