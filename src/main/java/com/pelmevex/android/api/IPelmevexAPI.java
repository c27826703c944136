/*
 * Contract for the ad API: initialize once with context, base URL, app id and listener, then load
 * a zone before showing it, and forward the host's lifecycle calls.
 */
package com.pelmevex.android.api;

import android.content.Context;

public interface IPelmevexAPI {
	void initialize(Context context, String baseURL, String appID, IAdEventsListener listener);
	void initialize(Context context, String baseURL, String appID, IAdEventsListener listener, boolean loggyEnable);
	void load(Context context, String zone);
	void show(Context context, String zone);
	void show(Context context, String zone, boolean clearTasks);
	void onResume(Context context);
	void onPause(Context context);
	void onDestroy(Context context);
}
