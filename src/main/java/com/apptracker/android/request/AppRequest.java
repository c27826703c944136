/*
 * Each request is built as a query string, sent from a new thread, and tried against the domains
 * in AppConstants.DOMAINS in order until one returns a body. The listener gets that body on the
 * main thread as a one-element list, or null when every domain failed. open sets the timeouts that
 * requests, tracking GETs and media downloads all share.
 */
package com.apptracker.android.request;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.apptracker.android.listener.AppListener;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Requests to the ad server, sent to the addresses built from AppConstants, and the tracking GETs.
 */
public class AppRequest {

	public enum TYPE {
		MODULE
	}

	/**
	 * Built from the main looper, so it can post listener callbacks to the main thread from any
	 * thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	// a fire-and-forget GET of params[0]; the result is the HTTP status, -1 when it was not sent
	public static class AppTrackTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			try {
				// The body is never read; only the status line is awaited.
				HttpURLConnection connection = open(params[0]);
				int status = connection.getResponseCode();
				connection.disconnect();
				return status;
			} catch (Exception e) {
				AppLog.e("", e.toString());
				// -1 is never an HTTP status, so it marks an exception such as a timeout or a
				// malformed URL.
				return -1;
			}
		}
	}

	public static <P> void launchTask(AsyncTask<P, ?, ?> task, P[] params) {
		// The thread pool lets several tracking tasks run at once instead of queuing one after
		// another on the serial default executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public static void requestModule(Context context, TYPE type, String extraParams, String apiKey, String placement,
			boolean cache, String abTest, AppListener listener) {
		// Uri.Builder percent-encodes each value; for example the placement "main menu" becomes
		// placement=main%20menu.
		Uri.Builder query = new Uri.Builder().appendQueryParameter("apiKey", apiKey)
				.appendQueryParameter("placement", placement).appendQueryParameter("cache", String.valueOf(cache));
		// Added only when given, so a null value never shows up as the text null.
		if (abTest != null) query.appendQueryParameter("abTest", abTest);
		send(AppConstants.MODULE_PREFIX + AppConstants.MODULE_URL, query, extraParams, listener);
	}

	public static void requestNative(Context context, TYPE type, String extraParams, String apiKey,
			ATNativeAdOptions options, AppListener listener) {
		send(AppConstants.MODULE_PREFIX + AppConstants.MODULE_URL,
				new Uri.Builder().appendQueryParameter("apiKey", apiKey), extraParams, listener);
	}

	// sends path + query in the background; the listener hears on the main thread
	public static void send(String path, Uri.Builder query, String extraParams, AppListener listener) {
		new Thread(() -> {
			ArrayList<String> response = request(path, query, extraParams);
			// The listener runs on the main thread even when response is null.
			mainHandler.post(() -> listener.onServerSync(response));
		}).start();
	}

	// GETs path + query from each of the SDK's domains in turn: the first body, or null when none answered
	public static ArrayList<String> request(String path, Uri.Builder query, String extraParams) {
		// extraParams is appended unencoded after an '&'; for example the query apiKey=k with
		// extraParams a=1 gives apiKey=k&a=1.
		String params = query.build().getEncodedQuery() + (extraParams == null ? "" : "&" + extraParams);
		for (String domain : AppConstants.DOMAINS) {
			// A path that already holds '?' takes the query after '&'; for example path x?y=1
			// gives x?y=1&apiKey=k.
			ArrayList<String> response = get(AppConstants.URL_SCHEME + domain + "/" + path + (path.contains("?") ? "&" : "?") + params);
			// A failing domain returns null and the loop moves on; the first domain that answers
			// wins and later ones are not tried.
			if (response != null) return response;
		}
		return null;
	}

	private static ArrayList<String> get(String url) {
		try {
			HttpURLConnection connection = open(url);
			// getInputStream throws for HTTP error statuses of 400 and above, so such a reply
			// counts as a failure and the next domain is tried.
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
				ArrayList<String> response = new ArrayList<>();
				// Decoded as UTF-8 whatever charset the reply declares.
				response.add(body.toString("UTF-8"));
				return response;
			} finally {
				// Disconnects whether or not reading succeeded; the outer catch then turns any
				// exception into null.
				connection.disconnect();
			}
		} catch (Exception e) {
			AppLog.e("", url + " " + e);
			return null;
		}
	}

	public static HttpURLConnection open(String url) throws java.io.IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Both limits are in milliseconds.
		connection.setConnectTimeout(AppConstants.TIMEOUT_CONNECTION);
		connection.setReadTimeout(AppConstants.TIMEOUT_SOCKET);
		return connection;
	}
}
