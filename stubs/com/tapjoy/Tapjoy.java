// Stand-in for the Tapjoy SDK: connects, but its placements never have content.
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public class Tapjoy {
    public static void setUserID(String userId) {
    }

    public static void subjectToGDPR(boolean subjectToGDPR) {
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    /**
     * Succeeds at once, ignoring its arguments; Tapjoy connects asynchronously.
     */
    public static void connect(Context context, String sdkKey, Hashtable<String, String> flags, TJConnectListener listener) {
        listener.onConnectSuccess();
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(listener);
    }
}
