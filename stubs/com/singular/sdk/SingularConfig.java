// Stand-in for the Singular SDK's configuration.
package com.singular.sdk;

/**
 * Keeps all but the secret, which its constructor drops.
 */
public class SingularConfig {
    private final String apiKey;
    private String facebookAppId;
    private boolean loggingEnabled;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
    }

    public SingularConfig withFacebookAppId(String facebookAppId) {
        this.facebookAppId = facebookAppId;
        return this;
    }

    public SingularConfig withLoggingEnabled() {
        loggingEnabled = true;
        return this;
    }

    @Override
    public String toString() {
        return "apiKey=" + apiKey + " facebookAppId=" + facebookAppId + " logging=" + loggingEnabled;
    }
}
