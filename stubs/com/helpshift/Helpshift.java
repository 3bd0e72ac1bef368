// Stand-in for the Helpshift SDK: no support service is reached, so the widget closes at once and no message is unread.
package com.helpshift;

import android.app.Activity;
import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class Helpshift {
    private static HelpshiftEventsListener eventsListener;

    /**
     * Never throws here, where the SDK throws on OS versions it does not support.
     */
    public static void install(Application application, String platformId, String domain, Map<String, Object> config) throws UnsupportedOSVersionException {
    }

    public static void login(Map<String, String> userData) {
    }

    public static void logout() {
    }

    public static void showConversation(Activity activity, Map<String, Object> config) {
        openAndCloseWidget();
    }

    public static void showFAQs(Activity activity, Map<String, Object> config) {
        openAndCloseWidget();
    }

    public static void registerPushToken(String token) {
    }

    public static void setHelpshiftEventsListener(HelpshiftEventsListener listener) {
        eventsListener = listener;
    }

    /**
     * Ignores fromCache and always answers zero synchronously, and only when a listener is set.
     */
    public static void requestUnreadMessageCount(boolean fromCache) {
        sendEvent("receivedUnreadMessageCount", "count", 0);
    }

    private static void openAndCloseWidget() {
        sendEvent("widgetToggle", "visible", true);
        sendEvent("widgetToggle", "visible", false);
    }

    private static void sendEvent(String event, String key, Object value) {
        if (eventsListener != null) {
            Map<String, Object> data = new HashMap<>();
            data.put(key, value);
            eventsListener.onEventOccurred(event, data);
        }
    }
}
