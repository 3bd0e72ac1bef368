// Stand-in for the Fyber SDK's user settings: nothing to pass on, as no ad is served.
package com.fyber.user;

import android.content.Context;

public class User {
    /**
     * Keeps no consent here, unlike the SDK, which passes it on.
     */
    public static void setGdprConsent(boolean consent, Context context) {
    }
}
