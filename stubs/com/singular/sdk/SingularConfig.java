// Stand-in for the Singular SDK's settings.
package com.singular.sdk;

public class SingularConfig {
    final String apiKey;
    final String secret;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    /**
     * Ignores the level, unlike Singular, which sets it.
     */
    public SingularConfig withLogLevel(int level) {
        return this;
    }

    public SingularConfig withLoggingEnabled() {
        return this;
    }
}
