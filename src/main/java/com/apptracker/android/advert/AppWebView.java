package com.apptracker.android.advert;

import android.content.Context;
import android.webkit.WebView;
import android.widget.Toast;

import com.apptracker.android.listener.AppModuleControllerListener;
import com.apptracker.android.util.AppConstants;

/**
 * The WebView that shows an ad's page. Issue 9 completes it (the page's bridge, links, close): for now it
 * holds what its callers set, so the SDK compiles.
 */
public class AppWebView extends WebView {

	private final AppModuleControllerListener listener;
	private String loadingURL;
	private boolean openNative;
	private boolean visibilityControl = true;
	private boolean resourceLoaded;

	public AppWebView(Context context, AppModuleControllerListener listener) {
		super(context);
		this.listener = listener;
	}

	public static void showInternetDialog(Context context) {
		Toast.makeText(context, AppConstants.MODULE_ERROR_NETWORK, Toast.LENGTH_LONG).show();
	}

	public void setLoadingURL(String url) {
		loadingURL = url;
	}

	public void setOpenNative(boolean openNative) {
		this.openNative = openNative;
	}

	public void setVisibilityControl(boolean visibilityControl) {
		this.visibilityControl = visibilityControl;
	}

	public void setResourceLoaded(boolean resourceLoaded) {
		this.resourceLoaded = resourceLoaded;
	}
}
