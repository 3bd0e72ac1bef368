// Stand-in for the Facebook SDK's start-up: nothing to set up, as login answers here.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    /**
     * Does nothing here, unlike the SDK, which reads the app's settings and starts up.
     */
    public static void sdkInitialize(Context context) {
    }
}
