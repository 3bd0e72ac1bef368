// Stand-in for Firebase Crashlytics: keys, breadcrumbs and exceptions go to the log, as no report is sent.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, String value) {
        // Nothing is kept here, where the SDK attaches keys to later crash reports.
        Log.d(TAG, key + " = " + value);
    }

    public void setCustomKey(String key, int value) {
        Log.d(TAG, key + " = " + value);
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }

    public void setUserId(String userId) {
        Log.d(TAG, "user " + userId);
    }
}
