// Stand-in for the AppLovin MAX SDK's settings.
package com.applovin.sdk;

/**
 * Holds the two flags; they change no ad behavior.
 */
public class AppLovinSdkSettings {
    private boolean muted;
    private boolean creativeDebuggerEnabled;

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setCreativeDebuggerEnabled(boolean enabled) {
        creativeDebuggerEnabled = enabled;
    }

    public boolean isCreativeDebuggerEnabled() {
        return creativeDebuggerEnabled;
    }
}
