// Stand-in for the Fyber SDK's start-up: starts nothing, as no ad is served.
package com.fyber;

import android.app.Activity;

public class Fyber {
    public static Fyber with(String appKey, Activity activity) {
        return new Fyber();
    }

    public Fyber withUserId(String userId) {
        return this;
    }

    public Fyber withSecurityToken(String securityToken) {
        return this;
    }

    public Fyber withManualPrecaching() {
        return this;
    }

    /**
     * Starts nothing, unlike the SDK, whose start() initialises it for this user.
     */
    public Settings start() {
        return new Settings();
    }

    public static class Settings {
        public static void updateUserId(String userId) {
        }
    }
}
