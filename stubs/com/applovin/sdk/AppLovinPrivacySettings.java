// Stand-in for the AppLovin MAX SDK's privacy settings: the flags the app sets.
package com.applovin.sdk;

import android.content.Context;

/**
 * Holds the three flags in static fields for the process; each Context argument is ignored.
 */
public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;
    private static boolean doNotSell;
    private static boolean ageRestrictedUser;

    public static void setHasUserConsent(boolean value, Context context) {
        hasUserConsent = value;
    }

    public static boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }

    public static boolean isDoNotSell(Context context) {
        return doNotSell;
    }

    public static void setIsAgeRestrictedUser(boolean value, Context context) {
        ageRestrictedUser = value;
    }

    public static boolean isAgeRestrictedUser(Context context) {
        return ageRestrictedUser;
    }
}
