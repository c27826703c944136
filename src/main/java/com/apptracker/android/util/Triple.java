package com.apptracker.android.util;

public class Triple<A, B, C> {

	public final A first;
	public final B second;
	public final C third;

	public Triple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	// the hidden strings' decoders: the encoded arguments are left out, so each hands back its argument
	public static String decode(String str) {
		return str;
	}

	public static String unscramble(String str) {
		return str;
	}
}
