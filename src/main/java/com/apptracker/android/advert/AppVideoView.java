/*
 * Plays an ad video and remembers where playback was paused, so that resuming continues from that
 * point. onPause records the current position before pausing, and onResume seeks to it before
 * starting. The skip delay is read once from the AppAd when the view is built. A MediaPlayer is
 * held only if a caller supplies one through setMediaPlayer.
 */
package com.apptracker.android.advert;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.apptracker.android.module.AppAd;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.util.AppFileEncryption;
import com.apptracker.android.util.AppLog;

public class AppVideoView
        extends VideoView {

    int            lastPausedPosition                = 0;
    protected MediaPlayer    mediaPlayer;
    boolean        paused          = false;
    boolean        ready           = true;
    int            skipAllowTime;
    static final int threshold = 400;

    public AppVideoView(Context context, AppAd ad) {
        super(context);

        // The skip value is copied once, so later changes to the ad are not seen.
        this.skipAllowTime = ad.getAllowSkip();
    } // constructor()

    public int getLastPausedPosition() {
        return lastPausedPosition;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public int getSkipAllowTime() {
        return skipAllowTime;
    } // getSkipAllowTime()

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // After each layout pass, the surface is resized to match the view's new bounds.
        getHolder().setSizeFromLayout();
    }  // onLayout()

    public void onPause() {
        // The position is captured before pause() so that it matches where playback stopped.
        lastPausedPosition = getCurrentPosition();
        AppLog.d("", ATNativeAdCollection.decodeString("") + lastPausedPosition);
        pause();
    } // onPause()

    public void onResume() {
        AppLog.d("", AppFileEncryption.xorDecode("") + lastPausedPosition);
        // The seek happens before start(). Because the position starts at 0, resuming without an
        // earlier pause plays from the beginning.
        seekTo(lastPausedPosition);
        start();
    } // onResume()

    public void setLastPausedPosition(int position) {
        this.lastPausedPosition = position;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void start() {
        super.start();
        AppLog.d("", ATNativeAdCollection.decodeString(""));
        // This runs after every start, including the one from onResume, so the paused flag is
        // cleared on every path.
        paused           = false;
    } // start()

}
