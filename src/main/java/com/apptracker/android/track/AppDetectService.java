/*
 * Watches a set of package names until each one is installed or its timeout has passed. The watch
 * list is a static concurrent map keyed by package name. onHandleIntent adds an entry or refreshes
 * one, and it schedules the polling task only when the map was empty before the request. The task
 * runs on the Timer's thread every ten seconds and removes installed or expired entries. Once the
 * map is empty, the task cancels the timer and itself. The map is concurrent because the worker
 * thread of this IntentService and the timer thread both change it.
 */
package com.apptracker.android.track;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppExceptionHandler;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class AppDetectService extends IntentService {
    private Timer timer;
    private TimerTask checkTask;
    /**
     * Keyed by package name, so a second request for the same package updates the existing entry
     * instead of adding another one.
     */
    private static ConcurrentHashMap<String, Params> detectedApps = new ConcurrentHashMap<String, Params>();
    private static final String TAG = "";

    private class Params {
        String packageName;
        /**
         * Seconds after launchTime before a package that is still not installed is dropped.
         */
        long timeoutSeconds;
        /**
         * Milliseconds since the epoch, taken from the intent or from the current time.
         */
        long launchTime;
        @Override
        public String toString() {
            return packageName;
        }
    }

    public AppDetectService() {
        super(TAG);
    }

    public static String getTAG() {
        return TAG;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(AppExceptionHandler.xorDecode(""), ATNativeAdOptions.decodeString(""));
        timer = new Timer();
        checkTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(AppDetectService.getTAG(), ATNativeAdCollection.decodeString("") + detectedApps);
                // ConcurrentHashMap iterators allow entries to be removed while the loop runs, so
                // removing inside it does not throw.
                for (final Map.Entry<String, Params> entry : detectedApps.entrySet()) {
                    final Params param = entry.getValue();
                    // An installed package ends the watch for that entry, and continue skips the
                    // timeout check.
                    if (AppDeviceParamaters.isPackageInstalled(AppDetectService.this, param.packageName)) {
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                            }
                        });
                        thread.start();
                        detectedApps.remove(entry.getKey());
                        continue;
                    }
                    // For example, launchTime 1,000,000 ms with timeoutSeconds 10 gives a deadline
                    // of 1,010,000 ms. The first check after that removes the entry.
                    if (System.currentTimeMillis() > param.launchTime + param.timeoutSeconds * 1000L) {
                        detectedApps.remove(entry.getKey());
                    }
                }
                // While any entry remains, polling continues. Otherwise the timer and this task
                // are both cancelled.
                if (detectedApps.entrySet().size() > 0) return;
                Log.d(AppDetectService.getTAG(), AppExceptionHandler.xorDecode(""));
                timer.cancel();
                cancel();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(AppExceptionHandler.xorDecode(""), ATNativeAdOptions.decodeString(""));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(getTAG(), AppExceptionHandler.xorDecode(""));
        // Read before the put, so it is true only when nothing was being watched.
        boolean firstIteration = detectedApps.size() > 0 ? false : true;
        Params params = new Params();
        params.packageName = intent.getStringExtra(ATNativeAdOptions.decodeString(""));
        // A missing launch time defaults to now, and a missing timeout defaults to 10 seconds.
        params.launchTime = intent.getLongExtra(AppExceptionHandler.xorDecode(""), new Date().getTime());
        params.timeoutSeconds = intent.getIntExtra(ATNativeAdOptions.decodeString(""), 10);
        // The entry is updated in place so the next timer pass sees the new times.
        if (detectedApps.containsKey(params.packageName)) {
            Params param = detectedApps.get(params.packageName);
            param.launchTime = params.launchTime;
            param.timeoutSeconds = params.timeoutSeconds;
        }
        else {
            detectedApps.put(params.packageName, params);
        }

        Log.d(TAG, AppExceptionHandler.xorDecode("") + detectedApps);

        if (firstIteration == false) {
            return; // the check already running covers the new entry; a cancelled timer takes no new task
        }
        // The first check runs 10,000 ms after scheduling, and then every 10,000 ms.
        long detectInterval = 10000;
        timer.scheduleAtFixedRate(checkTask, detectInterval, detectInterval);
    }

    @Override
    public boolean stopService(Intent name) {
        // Cancelling both means no check runs after the stop.
        timer.cancel();
        checkTask.cancel();
        return super.stopService(name);
    }
}
