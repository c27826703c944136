// Stand-in for the AppLovin MAX SDK's configuration: the stand-in cannot tell the user's region, so whether the
// consent dialog applies is unknown; its country is the device's, from its locale.
package com.applovin.sdk;

import java.util.Locale;

public class AppLovinSdkConfiguration {
    public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    public ConsentDialogState getConsentDialogState() {
        return ConsentDialogState.UNKNOWN;
    }

    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }
}
