package com.pelmevex.android;

/**
 * The screen orientation handed to the ad page, in degrees as a page's window.orientation reads.
 */
public enum Orientation {
	PORTRAIT(0),
	PORTRAIT_UPSIDE_DOWN(180),
	LANDSCAPE_LEFT(90),
	LANDSCAPE_RIGHT(-90);

	private final int value;

	Orientation(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
