/*
 * Pushes the music-stream volume, as a fraction from 0 to 1, into the ad activity through
 * setVolumeForJS whenever a system setting changes. registerService and unregisterService use the
 * same application-context resolver and are meant to be paired.
 */
package com.pelmevex.android.service.viewability;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.impl.Loggy;

public class VolumeContentObserver extends ContentObserver {
    private AudioManager audioManager;
    private AdViewActivity adViewActivity;

    public VolumeContentObserver(Handler handler, AdViewActivity adViewActivity) {
        super(handler);
        this.adViewActivity = adViewActivity;
        this.audioManager = (AudioManager)adViewActivity.getSystemService(Context.AUDIO_SERVICE);
    }

    public float currentVolumeRightNow() {
        // Scales the music-stream level by the stream's maximum, so level 9 of 15 gives 0.6.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean deliverSelfNotifications(){
        // False keeps changes caused by this observer itself from being delivered to it.
        return false;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        float volume = currentVolumeRightNow();
        this.adViewActivity.setVolumeForJS(volume);

        Loggy.adViewGroup("Volume now "+volume);
    }

    public void registerService() {
        // Registered on the whole system-settings URI with descendants, so any settings change,
        // not only volume, triggers onChange and a fresh read.
        adViewActivity.getApplicationContext()
                .getContentResolver()
                .registerContentObserver(Settings.System.CONTENT_URI,true,this);
    }

    public void unregisterService() {
        adViewActivity.getApplicationContext()
                .getContentResolver()
                .unregisterContentObserver(this);
    }
}
