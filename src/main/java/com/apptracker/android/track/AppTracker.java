package com.apptracker.android.track;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.module.AppModuleCache;
import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.nativead.ATNativeListener;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppExceptionHandler;
import com.apptracker.android.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's static API: an app sets its key, syncs, and asks for ads; it starts the module loader, the ad
 * cache and the crash handler.
 */
public class AppTracker {

	private static String apiKey;
	private static boolean autoCache = false;
	private static Context appContext;
	private static AppModuleLoader loader;
	private static AppModuleListener moduleListener;
	private static ATNativeListener nativeListener;

	public static void setApiKey(String key) {
		apiKey = key;
	}

	public static String getApiKey() {
		return apiKey;
	}

	// starts the SDK once per application: the ad cache, the module loader and the crash handler
	private static synchronized void start(Context context) {
		if (context.getApplicationContext() == appContext) return;
		appContext = context.getApplicationContext();
		AppModuleCache.init(appContext);
		loader = new AppModuleLoader();
		loader.setListener(moduleListener);
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof AppExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new AppExceptionHandler(appContext, apiKey));
		}
	}

	// starts the SDK and tells the server of the install
	public static void sync(Context context) {
		start(context);
		AppRequest.send(AppConstants.INSTALL_PREFIX + AppConstants.INSTALL_URL,
				new Uri.Builder().appendQueryParameter("apiKey", apiKey), null, response -> {
					if (response == null) AppLog.ue(AppConstants.MODULE_ERROR_NETWORK);
					else AppLog.i("", response.get(0));
				});
	}

	public static boolean isInternetAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public static void enableAutoCache(boolean enable) {
		autoCache = enable;
	}

	public static boolean autoCacheEnabled() {
		return autoCache;
	}

	public static void setModuleListener(AppModuleListener listener) {
		moduleListener = listener;
		if (loader != null) loader.setListener(listener);
	}

	// asks the server for the placement's ad and caches it; the module listener hears the result
	public static void loadModuleToCache(Context context, String placement, String abTest, boolean modal) {
		start(context);
		loader.loadingModuleToCache(context, placement, abTest, modal);
	}

	// the server's session: nothing in the SDK reads it back, so it is not kept
	public static void setSessionStore(String session) {
	}

	// sends a crash report; throws when the server could not be reached, so the caller can save it instead
	public static void crashReport(Context context, String stackTrace, String message) {
		Uri.Builder query = new Uri.Builder().appendQueryParameter("apiKey", apiKey)
				.appendQueryParameter("message", message).appendQueryParameter("stackTrace", stackTrace);
		AtomicReference<ArrayList<String>> answer = new AtomicReference<>();
		// a thread of its own: the crashing thread may be the main thread
		Thread sender = new Thread(() -> answer.set(AppRequest.request(AppConstants.CRASH_PREFIX + AppConstants.CRASH_URL, query, null)));
		sender.start();
		try {
			sender.join(2L * AppConstants.TIMEOUT_CONNECTION);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (answer.get() == null) throw new IllegalStateException(AppConstants.MODULE_ERROR_NETWORK);
	}

	// writes the content to the file in the folder under the app's files; false when it could not
	public static boolean saveFileWithContent(String fileName, String folderName, String content) {
		if (appContext == null) return false;
		File folder = new File(appContext.getFilesDir() + AppConstants.STOREPATH + folderName);
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
			out.write(content.getBytes("UTF-8"));
			return true;
		} catch (Exception e) {
			AppLog.e("", e.toString());
			return false;
		}
	}

	public static void setNativeListener(ATNativeListener listener) {
		nativeListener = listener;
	}

	public static ATNativeListener getNativeListener() {
		return nativeListener;
	}
}
