// Stand-in for the MoPub SDK's reward.
package com.mopub.common;

/**
 * Only a success flag, with no label or amount.
 */
public class MoPubReward {
    private final boolean successful;

    public MoPubReward(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    @Override
    public String toString() {
        return "MoPubReward{successful=" + successful + "}";
    }
}
