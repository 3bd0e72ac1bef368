/*
 * Sends moderator actions and user reports to the server through the shared client, and limits on
 * the device how often the player may report. Each report method first asks canReportUser. If that
 * refuses, it calls the UI callback's onSuccess with null and sends nothing. When a report reply
 * succeeds, addUserReport stores the reported user's time in an in-memory map and appends it to a
 * global list of report times. That global list is saved as a JSON array in the default shared
 * preferences and reloaded by the constructor, so the global limits outlast a restart while the
 * per-user map does not. getMessages fetches the quick messages for an action, caches them in the
 * moderator messages store and returns them.
 */
package ata.squid.core.managers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ata.core.activity.Injector;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.chat.Message;
import ata.squid.core.stores.ModeratorMessagesStore;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModeratorManager extends BaseRemoteManager {

    public static String ACTION_DISABLE_MESSAGING = "disable_messaging";
    public static String ACTION_REPORT_USER = "report_user";
    public static String ACTION_CLEAR_STATUS = "clear_status";

    private final ModeratorMessagesStore moderatorMessagesStore;
    /**
     * Preference key under which reportGlobalTimes is stored as a JSON array string.
     */
    private static final String GLOBAL_REPORT_CACHE = "GlobalReportCache";

    /* For reporting. */
    private HashMap<Integer, Integer> usersReported;
    /**
     * Times of successful reports against any user, in the order they were added, taken from
     * Utility.getLocalTime and treated as seconds by the limit checks; canReportUser drops entries
     * older than a day.
     */
    private LinkedList<Integer> reportGlobalTimes;
    private SharedPreferences preferences;
    public ModeratorManager(Client client,
                            ModeratorMessagesStore moderatorMessagesStore) {
        super(client);
        this.moderatorMessagesStore = moderatorMessagesStore;

        // Initialization for reporting.
        usersReported = new HashMap<>();
        reportGlobalTimes = new LinkedList<>();
        // Reads the application-wide default preferences, so SquidApplication.sharedApplication
        // must already be set when this manager is built.
        preferences = PreferenceManager.getDefaultSharedPreferences(SquidApplication.sharedApplication);
        // A missing key leaves the global list empty, which allows reports straight away.
        String globalCache = preferences.getString(GLOBAL_REPORT_CACHE, null);
        if (globalCache != null) {
            try {
                JSONArray times = new JSONArray(globalCache);
                for (int i = 0; i < times.length(); i++) {
                    reportGlobalTimes.add(times.getInt(i));
                }
            } catch (JSONException e) {
                // On malformed JSON the error is only logged, and any times already added before
                // the bad entry are kept.
                DebugLog.e(Injector.getTag(), e.getMessage());
            }
        }
    }

    /**
     * actionId is sent as "comment" and message as "internal_comment", next to the ids and text of
     * the offending message; chatRegion is added only when it is not null.
     */
    public void disableUserMessaging(int userId, String actionId, String message,
        String originalLocationType, int originalLocationId, final String originalMessage,
        Integer chatRegion, final RemoteClient.Callback<Void> uiCallback) {
        Bundle args = new Bundle();
        args.putInt("disabled_user_id", userId);
        args.putString("comment", actionId);
        args.putString("internal_comment", message);
        args.putString("original_location_type", originalLocationType);
        args.putInt("original_location_id", originalLocationId);
        args.putString("original_message", originalMessage);
        if (chatRegion != null) {
            args.putInt("chat_region", chatRegion);
        }
        // The reply body is not read, and chain returns null as the callback's Void result.
        client.performRemoteCall("game/moderator/disable_messaging/", args, new ChainCallback<Void>(uiCallback) {
            @Override
            public Void chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                return null;
            }
        });
    }

    /**
     * Sends the same fields as disableUserMessaging to the warn endpoint, except that the target
     * id goes under "warn_user_id".
     */
    public void warnUserMessaging(int userId, String actionId, String message,
        String originalLocationType, int originalLocationId, final String originalMessage,
        Integer chatRegion, final RemoteClient.Callback<Void> uiCallback) {
        Bundle args = new Bundle();
        args.putInt("warn_user_id", userId);
        args.putString("comment", actionId);
        args.putString("internal_comment", message);
        args.putString("original_location_type", originalLocationType);
        args.putInt("original_location_id", originalLocationId);
        args.putString("original_message", originalMessage);
        if (chatRegion != null) {
            args.putInt("chat_region", chatRegion);
        }
        client.performRemoteCall("game/moderator/warn_user/", args, new ChainCallback<Void>(uiCallback) {
            @Override
            public Void chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                return null;
            }
        });
    }

    public void reportUser(final int userId, final String actionId, final RemoteClient.Callback<Void> uiCallback) {
        // When throttled, the UI callback is told success with null and no request is made, so the
        // caller cannot tell a skipped report from a sent one.
        if (!canReportUser(userId)) {
            try {
                uiCallback.onSuccess(null);
                return;
            } catch (RemoteClient.FriendlyException e) {
                /* You know, this is kinda impossible to have? */
            }
        }

        Bundle args = new Bundle();
        args.putInt("report_user_id", userId);
        args.putString("comment", actionId);

        // The report is recorded only inside chain, after a successful reply, so failed requests
        // do not count toward the limits.
        client.performRemoteCall("game/user/report_inappropriate", args, new ChainCallback<Void>(uiCallback) {
            @Override
            public Void chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                addUserReport(userId, Utility.getLocalTime());
                return null;
            }
        });
    }

    public void reportWallPost(int wallUserId, final int postUserId, final int commentId, final RemoteClient.Callback<Void> uiCallback) {

        // The limit is checked and later recorded against the post's author, not the owner of the
        // wall.
        if (!canReportUser(postUserId)) {
            try {
                uiCallback.onSuccess(null);
                return;
            } catch (RemoteClient.FriendlyException e) {
                /* You know, this is kinda impossible? */
            }
        }

        Bundle args = new Bundle();
        args.putInt("wall_user_id", wallUserId);
        args.putInt("post_user_id", postUserId);
        args.putInt("comment_id", commentId);
        client.performRemoteCall("game/user/report_wall_post", args, new ChainCallback<Void>(uiCallback) {
            @Override
            public Void chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                addUserReport(postUserId, Utility.getLocalTime());
                return null;
            }
        });
    }

    public void deleteComment(int wallUserId, int commentId, RemoteClient.Callback<Void> uiCallback) {
        Bundle args = new Bundle();
        args.putInt("target_user_id", wallUserId);
        args.putInt("comment_id", commentId);
        client.performRemoteCall("game/moderator/delete_comment/", args, new ChainCallback<Void>(uiCallback) {
            @Override
            public Void chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                return null;
            }
        });
    }

    public void clearStatus(int userId, String actionId, RemoteClient.Callback<Void> uiCallback) {
        Bundle args = new Bundle();
        args.putInt("target_user_id", userId);
        args.putString("comment", actionId);
        client.performRemoteCall("game/moderator/clear_status/", args, new ChainCallback<Void>(uiCallback) {
            @Override
            public Void chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                return null;
            }
        });
    }

    public void reportMessage(
            final int userId,
            int messageId,
            List<Message> context,
            final RemoteClient.Callback<Void> uiCallback) {
        if (!canReportUser(userId)) {
            try {
                uiCallback.onSuccess(null);
                return;
            } catch (RemoteClient.FriendlyException e) {
                /* You know, this is kinda impossible? */
            }
        }

        // Each context line is formatted, and the reported one gets a marker; for example, message
        // 42 by user 7 "bob" saying "hi", with messageId 42, gives ">>>>>> [(7) bob] hi", while
        // other lines give "[(7) bob] hi". An empty context sends an empty list.
        ArrayList<String> parsedMessages = new ArrayList<>();
        for (int i = 0; i < context.size(); i++) {
            Message contextMessage = context.get(i);
            boolean isReportedMessage = contextMessage.id == messageId;
            parsedMessages.add(String.format(
                    "%s[(%d) %s] %s",
                    isReportedMessage
                            ? ">>>>>> "
                            : "",
                    contextMessage.userId,
                    contextMessage.username,
                    contextMessage.text
            ));
        }
        Bundle args = new Bundle();
        args.putStringArrayList("context", parsedMessages);
        args.putInt("report_user_id", userId);
        args.putInt("reported_message_id", messageId);

        client.performRemoteCall("game/user/report_message", args, new ChainCallback<Void>(uiCallback) {
            @Override
            public Void chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                addUserReport(userId, Utility.getLocalTime());
                return null;
            }
        });
    }

    public void getMessages(final String action, RemoteClient.Callback<Map<String, String>> uiCallback) {
        Bundle args = new Bundle();
        args.putString("action", action);
        // "ordered" is sent, and the reply is kept in a LinkedHashMap so the order of the server's
        // array is preserved.
        args.putBoolean("ordered", true);
        client.performRemoteCall("game/moderator/get_quick_messages/", args, new ChainCallback<Map<String,String>>(uiCallback) {
            @Override
            public Map<String, String> chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                JSONArray messages = json.getJSONArray("array");
                Map<String, String> messagesMap = Maps.newLinkedHashMap();

                for (int i = 0; i < messages.length(); i++) {
                    // Each element is a two-item array of key and text; a repeated key takes the
                    // later text but stays at the position where it first appeared.
                    JSONArray tmp = messages.getJSONArray(i);
                    messagesMap.put(tmp.getString(0), tmp.getString(1));
                }

                // The store is updated before the map is returned, so the store and the callback
                // see the same map.
                moderatorMessagesStore.setQuickMessagesForAction(action, messagesMap);

                return messagesMap;
            }
        });
    }

    /**
     * @param userId: id of the user reported
     * @param time: time that the report was made
     * Add a report to our caches offline.
     */
    public void addUserReport(int userId, int time) {
        // put replaces any earlier time for the same user, so that user's 10-minute window starts
        // again from the latest report.
        usersReported.put(userId, time);
        reportGlobalTimes.add(time);
        JSONArray array = new JSONArray(reportGlobalTimes);
        // The whole list is written back each time; apply saves it without blocking the caller.
        preferences.edit().putString(GLOBAL_REPORT_CACHE, array.toString()).apply();
    }

    /**
     * Returns false when this user was reported within the last 600 seconds, when 5 or more
     * reports of anyone fall in the last 600 seconds, or when 20 or more fall in the last 86400
     * seconds. It also removes an expired per-user entry and prunes old global entries, but only
     * in memory; the saved cache changes at the next addUserReport.
     */
    public boolean canReportUser(int userId) {
        int time = Utility.getLocalTime();

        // Check if user has reported in the last 10 minutes
        if (usersReported.containsKey(userId)) {
            int lastTime = usersReported.get(userId);
            // Example: last report at 1000 and now 1600 gives 600, which is not greater than 600,
            // so it is still blocked; at 1601 the entry is removed and the global checks follow.
            if (time - lastTime > 10 * 60) {
                usersReported.remove(userId);
            } else {
                return false;
            }
        }

        // Check if we have reported users 5 times in the past 10 minutes.
        // Also check if we've asked to report users 20 times in the past day.
        Iterator<Integer> it = reportGlobalTimes.iterator();
        while (it.hasNext()) {
            int tmp = it.next();
            // An entry is dropped only when it is strictly older than a day; one exactly 86400
            // seconds old is kept here but is not counted by the one-day count below.
            if (tmp + (60 * 60 * 24) < time) {
                it.remove();
            }
        }
        int tenMinutes = countGlobalReportsSince(time - (10 * 60));
        int oneDay = countGlobalReportsSince(time - (60 * 60 * 24));

        // Example: 4 reports in the last ten minutes and 19 today allows one more; a fifth within
        // ten minutes, or a twentieth within the day, blocks the next.
        if (tenMinutes < 5 && oneDay < 20) {
            return true;
        }

        return false;
    }

    /**
     * Counts the entries strictly after the given time; an entry equal to it is not counted.
     */
    private int countGlobalReportsSince(int time) {
        int c = 0;
        for (Integer t : reportGlobalTimes) {
            if (t > time) {
                c++;
            }
        }
        return c;
    }
}
