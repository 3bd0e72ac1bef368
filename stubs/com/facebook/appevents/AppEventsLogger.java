// Stand-in for the Facebook SDK's app events: nothing is sent.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    /**
     * Sends nothing here, unlike the SDK, which logs an app activation event.
     */
    public static void activateApp(Application application, String applicationId) {
    }
}
