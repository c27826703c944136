/*
 * Starts work each time the service is started: it turns logging on, passes an API key read from
 * the start intent's extras to AppTracker, and asks AppTracker to sync with the application
 * context. Binding is not offered.
 */
package com.apptracker.android.track;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.module.AppAd;
import com.apptracker.android.util.AppLog;

public class AppAutoService extends Service
{
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("", AppJSInterface.decodeString(""));
        // Returning null means no client can bind to this service.
        return null;
    }

    private void setApiKeyAndSync(Intent intent) {
        // getExtras() must not be null here, so a start intent without extras throws. The key is
        // set before sync is called.
        AppTracker.setApiKey(intent.getExtras().getString(AppJSInterface.decodeString("")));
        AppTracker.sync(getApplicationContext());
    }

    /**
     * Older start callback. It does the same work as onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        AppLog.enableLog(true);
        Log.d("", AppAd.unscramble(""));
        setApiKeyAndSync(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.enableLog(true);
        Log.d("", AppAd.unscramble(""));
        setApiKeyAndSync(intent);
        return START_REDELIVER_INTENT; // redeliver the intent if the service is restarted
    }

}
