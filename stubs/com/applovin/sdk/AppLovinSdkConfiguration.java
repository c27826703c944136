// Stand-in for the AppLovin MAX SDK's configuration: the stand-in cannot tell the user's region, so whether the
// consent dialog applies is unknown.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    public ConsentDialogState getConsentDialogState() {
        return ConsentDialogState.UNKNOWN;
    }
}
