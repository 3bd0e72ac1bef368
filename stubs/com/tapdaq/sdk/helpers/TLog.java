// Stand-in for the Tapdaq SDK's logger.
package com.tapdaq.sdk.helpers;

import android.util.Log;

public class TLog {
    /**
     * Ignored here, so the level filters nothing.
     */
    public static void setLoggingLevel(TLogLevel level) {
    }

    public static void error(String message) {
        Log.e("Tapdaq", message);
    }
}
