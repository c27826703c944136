package com.apptracker.android.advert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.apptracker.android.listener.AppModuleControllerListener;
import com.apptracker.android.util.AppConstants;

/**
 * The WebView that shows an ad's page: it hands the page the SDK's bridge (AppJSInterface) and tells its
 * listener when the page has loaded, when a link is followed and when the page asks to close.
 */
public class AppWebView extends WebView {

	// the name the page's script reaches the bridge by
	public static final String JS_INTERFACE = "AppJSInterface";

	private final AppModuleControllerListener listener;
	private boolean visibilityControl = true;
	private boolean resourceLoaded;
	private boolean pageFinished;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public AppWebView(Context context, AppModuleControllerListener listener) {
		super(context);
		this.listener = listener;
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new AppJSInterface(context, listener, this), JS_INTERFACE);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pageFinished = false;
				if (visibilityControl) listener.hideElements(AppWebView.this);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pageFinished = true;
				// an ad shown on complete waits for the page to report its resources loaded
				if (!listener.isDisplayOnComplete() || resourceLoaded) pageLoaded();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains(AppConstants.CLOSEKEYWORD)) listener.onCloseClick(AppWebView.this);
				else listener.onLinkClick(AppWebView.this, url);
				return true;
			}
		});
	}

	private void pageLoaded() {
		if (visibilityControl) listener.showElements(this);
		listener.onAppModuleLoaded(this);
	}

	public static void showInternetDialog(Context context) {
		Toast.makeText(context, AppConstants.MODULE_ERROR_NETWORK, Toast.LENGTH_LONG).show();
	}

	// the pages are loaded from their data, and a followed link goes to the listener either way: nothing reads these
	public void setLoadingURL(String url) {
	}

	public void setOpenNative(boolean openNative) {
	}

	public void setVisibilityControl(boolean visibilityControl) {
		this.visibilityControl = visibilityControl;
	}

	// called from the page's script thread
	public void setResourceLoaded(boolean resourceLoaded) {
		this.resourceLoaded = resourceLoaded;
		if (resourceLoaded && pageFinished) post(this::pageLoaded);
	}
}
