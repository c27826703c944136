/*
 * Callbacks that AppWebView makes to the controller owning the ad: hideElements on each page
 * start, showElements and onAppModuleLoaded once loaded, and onCloseClick or onLinkClick for each
 * link.
 */
package com.apptracker.android.listener;

import android.content.Context;
import android.webkit.WebView;

public interface AppModuleControllerListener {
	boolean isModuleFailed();

	void autoCacheModule(Context context);

	void onAppModuleFailed(Context context, String message);

	void controlMedia(WebView webView, String command);

	void destroyAd(WebView webView);

	void hideElements(WebView webView);

	void showElements(WebView webView);

	/**
	 * When true, AppWebView waits for the page to report its resources before calling
	 * onAppModuleLoaded.
	 */
	boolean isDisplayOnComplete();

	boolean isModuleLoaded();

	void onAppModuleLoaded(WebView webView);

	void onCloseClick(WebView webView);

	void onLinkClick(WebView webView, String link);

	void setLoading(WebView webView, boolean loading);
}
