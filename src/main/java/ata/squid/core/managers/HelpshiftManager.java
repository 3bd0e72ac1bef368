/*
 * Wraps the Helpshift SDK for in-app support. The constructor installs the SDK only when a
 * platform id and domain are given, and records the outcome in initialized. initializeConfig and
 * initializeContext replace the SDK options and the custom issue fields with values from server
 * JSON; getConfig merges them with the group id each time a conversation or FAQ screen opens.
 * Without initialization, those screens open the fallback web page instead. The unread message
 * count is kept in HelpshiftStore through SDK events and a request repeated on the main thread.
 */
package ata.squid.core.managers;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import ata.squid.core.models.player.Player;
import ata.squid.core.stores.HelpshiftStore;

import com.helpshift.Helpshift;
import com.helpshift.HelpshiftAuthenticationFailureReason;
import com.helpshift.HelpshiftEventsListener;
import com.helpshift.UnsupportedOSVersionException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpshiftManager {
    private HelpshiftStore helpshiftStore;

    /**
     * Both maps start empty and are replaced as a whole, never merged, by the initialize methods.
     */
    private Map<String, Object> helpshiftConfig;
    private Map<String, Map<String, Object>> helpshiftContext;
    private String webPage;
    private String realm;

    /**
     * Stays false when the platform id or domain is missing or the OS version is unsupported.
     */
    public boolean initialized;

    /**
     * Milliseconds, so one unread-count request every 60 seconds.
     */
    private final long POLLING_INTERVAL = 60000;
    private Handler handler;

    public HelpshiftManager(
            HelpshiftStore helpshiftStore,
            Application app,
            String platformId,
            String domain,
            String webPage,
            String realm) {
        this.helpshiftStore = helpshiftStore;
        this.helpshiftConfig = new HashMap<String, Object>();
        this.helpshiftContext = new HashMap<String, Map<String, Object>>();
        this.webPage = webPage;
        this.realm = realm;

        // Returning early skips the install and leaves initialized false, which sends the show
        // methods to the web page fallback.
        if (platformId == null || platformId.isEmpty() || domain == null || domain.isEmpty()) {
            return;
        }

        Map<String, Object> helpshiftInitConfig = new HashMap<String, Object>();
        helpshiftInitConfig.put("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        helpshiftInitConfig.put("enableInAppNotification", false);

        try {
            Helpshift.install(app, platformId, domain, helpshiftInitConfig);
        } catch (UnsupportedOSVersionException e) {
            this.initialized = false;
            return;
        }

        this.initialized = true;
    }

    /**
     * Both maps are copied so the per-call group_id never leaks into the stored context. For
     * example, groupId 42 adds customIssueFields.group_id = {type "number", value "42"}, which
     * replaces any server-sent group_id entry.
     */
    private Map<String, Object> getConfig(int groupId) {
        Map<String, Map<String, Object>> context = new HashMap<String, Map<String, Object>>(helpshiftContext);
        Map<String, Object> groupIdContext = new HashMap<String, Object>();
        groupIdContext.put("type", "number");
        groupIdContext.put("value", String.valueOf(groupId));
        context.put("group_id", groupIdContext);
        Map<String, Object> config = new HashMap<String, Object>(helpshiftConfig);
        config.put("customIssueFields", context);
        return config;
    }

    /**
     * A shallow copy of the top-level keys; nested values stay as the JSON types that
     * JSONObject.get returns.
     */
    private Map<String, Object> jsonConfigToMap(JSONObject jsonConfig) throws JSONException {
        Map<String, Object> helpshiftConfig = new HashMap<String, Object>();

        Iterator<String> keys = jsonConfig.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            helpshiftConfig.put(key, jsonConfig.get(key));
        }

        return helpshiftConfig;
    }

    private Map<String, Map<String, Object>> jsonContextToMap(JSONObject jsonContext, String realm) throws JSONException {
        Map<String, Map<String, Object>> helpshiftContext = new HashMap<String, Map<String, Object>>();

        Iterator<String> keys = jsonContext.keys();
        while (keys.hasNext()) {
            String key = keys.next();

            // getJSONObject throws JSONException if a key's value is not an object, which aborts
            // the whole conversion.
            JSONObject jsonObj = jsonContext.getJSONObject(key);
            // Entries without both value and type are skipped silently.
            if (!jsonObj.has("value") || !jsonObj.has("type")) {
                continue;
            }

            Map<String, Object> contextItem = new HashMap<String, Object>();
            contextItem.put("value", jsonObj.get("value"));
            contextItem.put("type", jsonObj.getString("type"));

            helpshiftContext.put(key, contextItem);
        }

        // realm is always added last, so it overrides any realm entry sent by the server.
        Map<String, Object> realmContext = new HashMap<String, Object>();
        realmContext.put("type", "singleline");
        realmContext.put("value", realm);
        helpshiftContext.put("realm", realmContext);

        return helpshiftContext;
    }

    public void initializeConfig(JSONObject data) throws JSONException {
        // A missing or null key leaves the previous config in place.
        if (!data.isNull("helpshift_config")) {
            this.helpshiftConfig = jsonConfigToMap(data.getJSONObject("helpshift_config"));
        }
    }

    public void initializeContext(Player player, JSONObject data, String pushToken) throws JSONException {
        if (!data.isNull("helpshift_context")) {
            JSONObject jsopnObj = data.getJSONObject("helpshift_context");
            this.helpshiftContext = jsonContextToMap(jsopnObj, realm);
        }

        // Runs even when no context is present, so the player login and push token registration
        // always happen.
        updatePlayerContext(player, pushToken);
    }

    private void login(Player player) {
        Map<String, String> loginConfig = new HashMap<String, String>();
        loginConfig.put("userId", String.valueOf(player.userId));
        loginConfig.put("userName", player.username);
        Helpshift.login(loginConfig);
    }

    public void showConversation(Activity activity, Player player, int groupId) {
        if (!this.initialized) {
            // If the web page is also null or empty, the call does nothing.
            if (webPage != null && webPage.length() > 0) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webPage)));
            }

            return;
        }

        // Logs in before every screen so the Helpshift user matches the current player.
        login(player);

        Helpshift.showConversation(activity, getConfig(groupId));
    }

    public void showFAQ(Activity activity, Player player, int groupId) {
        if (!this.initialized) {
            if (webPage != null && webPage.length() > 0) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webPage)));
            }

            return;
        }

        login(player);

        Helpshift.showFAQs(activity, getConfig(groupId));
    }

    public void updatePlayerContext(Player player, String pushToken) {
        login(player);
        if (pushToken != null) {
            Helpshift.registerPushToken(pushToken);
        }
    }

    public void initilizeUnreadCountPolling() {
        if (!initialized) {
            return;
        }

        Helpshift.setHelpshiftEventsListener(new HelpshiftEventsListener() {
            @Override
            public void onEventOccurred(String event, Map<String, Object> data) {
                switch (event) {
                    case "widgetToggle":
                        // Hiding the widget clears the stored count to zero.
                        boolean visible = (boolean) data.get("visible");
                        if (!visible) {
                            helpshiftStore.setUnreadMessageCount(0);
                        }

                        return;

                    case "receivedUnreadMessageCount":
                        int unreadMessageCount = (int) data.get("count");
                        // The store is only written when the count actually changes.
                        if (unreadMessageCount != helpshiftStore.getUnreadMessageCount()) {
                            helpshiftStore.setUnreadMessageCount(unreadMessageCount);
                        }

                        return;

                    default:
                        return;
                }
            }

            @Override
            public void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason e) {}
        });

        // The runnable posts immediately and then re-posts itself after each run, so the request
        // repeats every POLLING_INTERVAL on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (initialized) {
                    Helpshift.requestUnreadMessageCount(true);
                }
                handler.postDelayed(this, POLLING_INTERVAL);
            }
        });
    }

    /**
     * Adds one to the stored count locally without asking the SDK; the next polled count from the
     * SDK can overwrite it.
     */
    public void incrementUnreadMessageCount() {
        int unreadMessageCount = helpshiftStore.getUnreadMessageCount();
        helpshiftStore.setUnreadMessageCount(unreadMessageCount + 1);
    }

    public void logout() {
        Helpshift.logout();
    }
}
