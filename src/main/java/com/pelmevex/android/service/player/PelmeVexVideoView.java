/*
 * Extends VideoView to report playback changes to an optional PlaybackListener. Start, pause and
 * stop notify after the base call runs; a seek notifies before it, while the current position is
 * still the old one.
 */
package com.pelmevex.android.service.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class PelmeVexVideoView extends VideoView {
	
	private PlaybackListener playbackListener;

	public PelmeVexVideoView(Context context) {
		super(context);
	}

	public PelmeVexVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PelmeVexVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void pause() {
		super.pause();

		if (playbackListener != null) {
			playbackListener.onPlaybackPaused();
		}

	}
	
	@Override
	public void seekTo(int msec) {

		if (playbackListener != null) {

			// Compares the target with the position before seeking: 5000 against 3000 is forward,
			// and an equal target sends no notice.
			if (msec > getCurrentPosition()) {
				playbackListener.onSeekForwardStarted();
			} else if (msec < getCurrentPosition()) {
				playbackListener.onSeekBackwardStarted();
			}

		}

		super.seekTo(msec);
	}

	public void setPlaybackListener(PlaybackListener playbackListener) {
		this.playbackListener = playbackListener;
	}

	@Override
	public void start() {
		super.start();

		if (playbackListener != null) {
			playbackListener.onPlaybackStarted();
		}

	}
	
	@Override
	public void stopPlayback() {
		super.stopPlayback();

		if (playbackListener != null) {
			playbackListener.onPlaybackStopped();
		}

	}

}
