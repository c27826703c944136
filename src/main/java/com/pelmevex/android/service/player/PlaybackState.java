/*
 * Integer playback state codes used by Player, from stopped at 0 to seeking backward at 5.
 */
package com.pelmevex.android.service.player;

public interface PlaybackState {

	int STOPPED = 0x00;
	int PLAYING = 0x01;
	int PAUSED = 0x02;
	int INTERRUPTED = 0x03;
	int SEEKING_FORWARD = 0x04;
	int SEEKING_BACKWARD = 0x05;

}
