package com.apptracker.android.re;

public class AppWakeLock {

	// the hidden strings' decoders: the encoded arguments are left out, so each hands back its argument
	public static String decode(String str) {
		return str;
	}

	public static String decodeString(String str) {
		return str;
	}
}
