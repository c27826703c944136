/*
 * Maps MRAID forceOrientation strings to ActivityInfo screen-orientation constants. Callers parse
 * a string with fromValue and pass getScreenOrientation to the Activity.
 */
package com.renriria.sdk;

import android.content.pm.ActivityInfo;

/**
 * The MRAID forceOrientation values with the Activity orientation each one requests.
 */
enum ForceOrientation {
    PORTRAIT("portrait", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE("landscape", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    /**
     * UNSPECIFIED leaves the orientation choice to the system.
     */
    NONE("none", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    private final String label;
    private final int screenOrientation;

    ForceOrientation(String label, int screenOrientation) {
        this.label = label;
        this.screenOrientation = screenOrientation;
    }

    /**
     * Case-insensitive; null or an unknown value gives NONE.
     */
    static ForceOrientation fromValue(String value) {
        // Scans the constants in declaration order, so "Landscape" or "LANDSCAPE" both match
        // LANDSCAPE. equalsIgnoreCase is false for a null argument, so null matches no constant.
        for (ForceOrientation orientation : values()) {
            if (orientation.label.equalsIgnoreCase(value)) {
                return orientation;
            }
        }
        // Reached for null, empty or unknown labels.
        return NONE;
    }

    String getLabel() {
        return label;
    }

    int getScreenOrientation() {
        return screenOrientation;
    }
}
