package com.apptracker.android.nativead;

/**
 * Options of a native ad request (ATNativeAd.loadAds).
 */
public class ATNativeAdOptions {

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
