/*
 * Results of a native ad request: loaded ads, a failure message, or a click.
 */
package com.apptracker.android.nativead;

public interface ATNativeListener {
	void onAdsLoaded(ATNativeAdCollection ads);

	void onAdsFailed(String error);

	void onAdClicked(ATNativeAd ad);
}
