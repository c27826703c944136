package com.apptracker.android.nativead;

import java.util.List;

/**
 * The native ads that one loadAds() call brought back.
 */
public class ATNativeAdCollection {

	private List<ATNativeAd> ads;

	public List<ATNativeAd> getAds() {
		return ads;
	}

	public void setAds(List<ATNativeAd> ads) {
		this.ads = ads;
	}

	// the hidden strings' decoders: the encoded arguments are left out, so each hands back its argument
	public static String decode(String str) {
		return str;
	}

	public static String decodeString(String str) {
		return str;
	}

	public static String unscramble(String str) {
		return str;
	}
}
