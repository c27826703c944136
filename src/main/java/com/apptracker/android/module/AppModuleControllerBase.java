/*
 * Records when each ad module was cached and when it was loaded, passes cache, load, click, close
 * and failure events to an AppModuleListener, and starts the app tracker service. The module id
 * and the listener are static, so every controller shares the values set by the latest load or
 * abort. A click posts a delayed runnable on the handler that destroys the module and opens the
 * click URL. onClosed sets the closed flag and empties the handler queue, so a close during that
 * delay cancels the pending click.
 */
package com.apptracker.android.module;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.ViewGroup;

import com.apptracker.android.listener.AppModuleControllerListener;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.re.AppWakeLock;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.track.AppTrackerService;
import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppLog;

import java.util.HashMap;

public abstract class AppModuleControllerBase implements AppModuleControllerListener {

	/**
	 * Because this is static, one listener serves all controllers. onAppModuleFailed reads it,
	 * while onCached, onLoaded, onClicked and onClosed use the listener passed to them.
	 */
	protected static AppModuleListener moduleListener = null;
	protected static String moduleId = null;
	/**
	 * Both maps hold the latest time in epoch milliseconds for each module id; a later put for the
	 * same id overwrites the earlier time.
	 */
	protected static HashMap<String, Long> cacheTimes = new HashMap<String, Long>();
	protected static HashMap<String, Long> loadTimes = new HashMap<String, Long>();

	/**
	 * Returns whole seconds from caching to loading. For example, a cache at 10000 ms and a load
	 * at 15500 ms give 5500 / 1000 = 5. A missing time, or a load that is not after the cache,
	 * gives 0.
	 */
	public static long getLastCacheToDisplayTime(String moduleId) {
		if (cacheTimes.get(moduleId) == null || loadTimes.get(moduleId) == null)
			return 0;
		if (loadTimes.get(moduleId) > cacheTimes.get(moduleId))
			return (loadTimes.get(moduleId) - cacheTimes.get(moduleId)) / 1000;
		else
			return 0;
	}

	/**
	 * The cache time is always recorded, but onModuleCached fires only when moduleToCacheRequest
	 * is false.
	 */
	public static void onCached(AppModuleListener moduleListener, String moduleId, boolean moduleToCacheRequest) {
		cacheTimes.put(moduleId, System.currentTimeMillis());
		AppLog.ui(ATNativeAdCollection.decodeString("") + moduleId + AppWakeLock.decodeString(""));
		if (moduleListener != null) {
			if (!moduleToCacheRequest) {
				moduleListener.onModuleCached(moduleId);
			}
		}
	}

	public static void onLoaded(AppModuleListener moduleListener, String moduleId) {
		loadTimes.put(moduleId, System.currentTimeMillis());
		AppLog.ui(AppWakeLock.decodeString("") + moduleId + ATNativeAdCollection.decodeString(""));
		if (moduleListener != null) {
			moduleListener.onModuleLoaded(moduleId);
		}
	}

	public static void trackUrl(String url) {
		AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[]{url});
	}

	protected AppModuleActivity activity = null;
	protected AppAd ad;
	protected boolean moduleToCacheRequest = false;
	protected boolean loaded = false;
	protected boolean failed = false;
	protected boolean closed = false;
	protected Handler handler;
	protected boolean cacheEnabled = false;
	// Suppresses the moduleClosed callback when set
	protected boolean silentClose = false;

	public AppModuleControllerBase() {

	}

	public void abortLoadModule(Context context, String clientSideContentId, AppAd ad) {
		// The shared id and the ad are set before deleteModuleLocalCache runs, so the subclass
		// implementation sees them.
		moduleId = clientSideContentId;
		this.ad = ad;
		deleteModuleLocalCache();
	}

	public abstract void setListener(AppModuleListener moduleListener);

	public abstract void loadingModule(Context context, String clientSideContentId, AppAd ad);

	public abstract boolean deleteModuleLocalCache();

	@Override
	public boolean isModuleFailed() {
		return failed;
	}

	@Override
	public void autoCacheModule(Context context) {
		// Inside this branch autoCacheEnabled() is true, so the last argument is always true; the
		// id used is the shared static one.
		if (AppTracker.autoCacheEnabled())
			AppTracker.loadModuleToCache(context, moduleId, null, AppTracker.autoCacheEnabled());
	}

	public ViewGroup.LayoutParams createLayoutParams(int width, int height, int leftMargin, int topMargin) {
		ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(width, height);
		// Only the left and top margins are set, and right and bottom stay 0. The result is a new
		// MarginLayoutParams built from mlp.
		mlp.setMargins(leftMargin, topMargin, 0, 0);

		return new ViewGroup.MarginLayoutParams(mlp);
	}

	public abstract void destroyModule();

	@Override
	public void onAppModuleFailed(Context context, String message) {
		failed = true;
		AppModuleLoader.onFailed(moduleListener, moduleId, message, false, false);
	}

	public void onClicked(AppModuleListener moduleListener, String moduleId, final String clickUrl) {
		AppLog.ui(AppWakeLock.decodeString("") + moduleId + ATNativeAdCollection.decodeString(""));

		// If the activity, handler or click URL is missing, nothing is scheduled, but the listener
		// below is still told about the click.
		if (activity != null && handler != null && clickUrl != null) {
			handler.postDelayed(new Runnable() {

				public void run() {
					AppLog.i("", AppEncryption.decodeString("") + closed);
					// If onClosed ran during the TIMEOUT_MODULE_CLICK delay, neither the destroy
					// nor the URL open happens.
					if (!closed) {
						// closing the module lets go of the screen: open the link from it first
						Context screen = activity;
						destroyModule();
						AppModuleLoader.openExternalURL(screen, clickUrl);
					}
				}
			}, AppConstants.TIMEOUT_MODULE_CLICK);
		}

		if (moduleListener != null) {
			moduleListener.onModuleClicked(moduleId);
		}
	}

	public void onClosed(AppModuleListener moduleListener, String moduleId) {
		// The flag is set first, and then the handler queue is emptied, which drops any delayed
		// click runnable posted by onClicked.
		closed = true;
		if (activity != null && handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		AppLog.ui(AppWakeLock.decodeString("") + moduleId + ATNativeAdCollection.decodeString(""));
		// Re-caching uses the activity's application context, so it must run before activity is
		// cleared on the next line.
		if (AppTracker.autoCacheEnabled() && activity != null)
			AppTracker.loadModuleToCache(activity.getApplicationContext(), moduleId, null, AppTracker.autoCacheEnabled());
		if (activity != null) activity = null;
		// silentClose skips only the listener callback; the flag, the handler clearing and the
		// auto-cache above still happen.
		if (moduleListener != null && !silentClose) {
			moduleListener.onModuleClosed(moduleId);
		}
	}

	public void setModuleToCacheRequest(boolean moduleToCacheRequest) {
		this.moduleToCacheRequest = moduleToCacheRequest;
	}

	public void pause() {

	}

	public void resume() {

	}

	protected void startTrackerService() {
		// Unless both the marketplace app id and the app-detected tracking URL are non-null and
		// non-empty, no service is started.
		if (ad.getMarketplaceAppId() == null || "".equals(ad.getMarketplaceAppId()) || ad.getAppDetectedTrackingUrl() == null || "".equals(ad.getAppDetectedTrackingUrl())) return;
		// activity serves as the Context here, so it must be non-null whenever the ad carries both
		// values.
		Intent intent = new Intent(activity, AppTrackerService.class);
		intent.putExtra(ATNativeAdCollection.decodeString(""), ad.getMarketplaceAppId());
		intent.putExtra(AppWakeLock.decodeString(""), System.currentTimeMillis());
		intent.putExtra(ATNativeAdCollection.decodeString(""), ad.getAppDetectedTimeWindow());
		intent.putExtra(AppWakeLock.decodeString(""), ad.getAppDetectedTrackingUrl());
		intent.putExtra(ATNativeAdCollection.decodeString(""), ad.isAppDetectedAutoOpen());
		activity.startService(intent);
	}

}
