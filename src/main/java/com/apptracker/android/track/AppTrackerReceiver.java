/*
 * Handles a broadcast by reading one string extra from it. If the extra is missing, or reading it
 * throws, a fixed default is used instead. The result is stored under a fixed key in private
 * shared preferences. commit writes synchronously, so the value is saved before onReceive returns.
 */
package com.apptracker.android.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.apptracker.android.BuildConfig;
import com.apptracker.android.re.AppWakeLock;

public class AppTrackerReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String referrer;
        try {
          referrer = intent.getStringExtra(BuildConfig.decodeString(""));
          // A missing extra and a failed read each fall back to a default value.
          if (referrer == null) referrer = AppWakeLock.decodeString("");
        }
        catch (Exception e) {
          referrer = BuildConfig.decodeString("");
        }

        Log.d("", AppWakeLock.decodeString("") + referrer);

        // store referrer value in shared preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences(BuildConfig.decodeString(""),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(AppWakeLock.decodeString(""), referrer);
        editor.commit();
    }

}
