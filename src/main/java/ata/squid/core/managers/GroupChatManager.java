/*
 * Client-side wrapper for the group chat endpoints: creating groups, changing their members and
 * names, sending messages, fetching history a page at a time, marking chats as read or clearing
 * them, plus two polls. Most methods build a Bundle keyed by the shared *_KEY constants and pass a
 * callback to client.performRemoteCall. Operations that return nothing adapt the JSON reply to
 * onSuccess(null), while the others turn the reply into Group, GroupChat or GroupChatHistory
 * models. UnreadMessagePoll remembers the id of the newest message it has delivered and sends it
 * as last_id on later polls. UnreadCountPoll reports the unread count. The static chat method
 * builds an Intent for the group chat screen using the same keys as extras.
 */
package ata.squid.core.managers;

import android.content.Intent;
import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.common.social.GroupChatCommonActivity;
import ata.squid.core.models.social.Group;
import ata.squid.core.models.social.GroupChat;
import ata.squid.core.models.social.GroupChatHistory;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for managing Player Groups
 */
public class GroupChatManager extends BaseRemoteManager {
    /**
     * Page size for older history, sent as limit by getGroupChatRecentHistoryBeforeId.
     */
    public static final int HISTORY_PAGINATION = 30;
    public static final int MESSAGE_GROUP_PERIOD = 10 * 60;

    public GroupChatManager(Client client) {
        super(client);
    }

    /* Keys for JSON objects */
    public static final String OTHER_USER_IDS_KEY = "other_user_ids";
    /**
     * These keys name request parameters, and GROUP_ID_KEY and OTHER_USER_IDS_KEY also name the
     * Intent extras set by chat.
     */
    public static final String GROUP_ID_KEY = "group_id";
    public static final String MESSAGE_KEY = "message";
    public static final String LAST_ID_KEY = "last_id";
    public static final String FIRST_ID_KEY = "first_id";
    public static final String LIMIT_KEY = "limit";
    public static final String WAS_KICKED_KEY = "was_kicked";
    public static final String NEW_GROUP_NAME_KEY = "new_name";
    public static final String GROUP_ID_LIST_KEY = "group_id_list";

    /**
     * Creates a new group with the given users plus yourself
     */
    public void createNewGroup(ArrayList<Integer> otherUserIds, RemoteClient.Callback<Group> callback) {
        Bundle params = new Bundle();
        params.putIntegerArrayList(OTHER_USER_IDS_KEY, otherUserIds);
        client.performRemoteCall("game/message/create_new_group", params,
                new BaseRemoteManager.ChainCallback<Group>(callback) {
                    @Override
                    public Group chain(JSONObject root) throws ModelException {
                        // The whole reply object is parsed as the new Group.
                        return Model.create(Group.class, root);
                    }
                });
    }

    /**
     * Adds the given users to the given group
     */
    public void addGroupMembers(ArrayList<Integer> otherUserIds, int groupId, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putIntegerArrayList(OTHER_USER_IDS_KEY, otherUserIds);
        params.putInt(GROUP_ID_KEY, groupId);
        // The reply body is ignored and success reaches the caller as onSuccess(null). A
        // FriendlyException thrown by the caller's onSuccess passes back to the client.
        client.performRemoteCall("game/message/add_group_members", params, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject rv) throws RemoteClient.FriendlyException {
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }
        });
    }

    /**
     * Remove the given users from a group
     */
    public void removeGroupMembers(ArrayList<Integer> otherUserIds, int groupId, boolean wasKicked, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putIntegerArrayList(OTHER_USER_IDS_KEY, otherUserIds);
        params.putInt(GROUP_ID_KEY, groupId);

        // The flag is sent unchanged under was_kicked.
        params.putBoolean(WAS_KICKED_KEY, wasKicked);

        client.performRemoteCall("game/message/remove_group_members/", params, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject rv) throws RemoteClient.FriendlyException {
                // As in addGroupMembers, the reply content is dropped and only success or failure
                // reaches the caller.
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }
        });
    }

    /**
     * Changes the name of the group
     */
    public void changeGroupName(int groupId, String newGroupName, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt(GROUP_ID_KEY, groupId);
        params.putString(NEW_GROUP_NAME_KEY, newGroupName);
        client.performRemoteCall("game/message/change_group_name/", params, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject rv) throws RemoteClient.FriendlyException {
                // Only success or failure is reported. The new name is not read back from the
                // reply.
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }
        });
    }

    /**
     * Sends a message to a conversation group
     */
    public void sendGroupMessage(int groupId, String message, RemoteClient.Callback<ImmutableList<GroupChat>> callback) {
        Bundle params = new Bundle();
        params.putInt(GROUP_ID_KEY, groupId);
        params.putString(MESSAGE_KEY, message);
        // The reply is delivered as a list of GroupChat models rather than a single sent message.
        client.performRemoteCall("game/message/send_group_message/", params, new BaseRemoteManager.ModelListCallback<>(callback, GroupChat.class));
    }

    /**
     * Gets the name of the given group
     */
    public void getGroupName(int groupId, RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt(GROUP_ID_KEY, groupId);
        // Passes the raw reply through unchanged, so the caller must read the name field from the
        // JSON itself.
        client.performRemoteCall("game/message/get_group_name/", params, new BaseRemoteManager.ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject reply) {
                return reply;
            }
        });
    }

    /**
     * lastId is 0 until a non-empty history has been received, and updateParameters relies on that
     * to decide whether to send last_id.
     */
    public class UnreadMessagePoll extends RatePollingConnection {
        long lastId;
        RemoteClient.Callback<GroupChatHistory> callback;

        UnreadMessagePoll(int pollingInterval, Bundle params, RemoteClient.Callback<GroupChatHistory> callback) {
            // The params bundle given here is the one updateParameters writes into and returns on
            // each cycle.
            super(GroupChatManager.this.client, pollingInterval, params, ATAApplication.WORKERS);
            this.callback = callback;
        }

        @Override
        protected void onPollResult(JSONObject reply) throws ModelException {
            GroupChatHistory history = Model.create(GroupChatHistory.class, reply);

            // A null model, a null list or an empty list leaves lastId as it was. Otherwise lastId
            // takes the msgId of the last entry in history.
            if (history != null && history.history != null && !history.history.isEmpty())
                lastId = history.history.last().msgId;

            try {
                // The history is delivered on every poll, even when it holds no messages or is
                // null.
                callback.onSuccess(history);
            } catch (RemoteClient.FriendlyException e) {
                // A FriendlyException thrown by the caller's onSuccess is turned into a failure on
                // the same callback.
                callback.onFailure(e.makeFailure());
            }
        }

        @Override
        protected Bundle updateParameters(Bundle params, JSONObject root) {
            // last_id is added only after a message has been seen. The cast keeps the low 32 bits,
            // so ids above 2147483647 would be sent as negative values.
            if (lastId != 0) {
                params.putInt(LAST_ID_KEY, (int) lastId);
            }
            return params;
        }

        @Override
        protected String getRemotePath() {
            return "game/message/get_group_chat_recent_history/";
        }
    }

    /**
     * Reports the integer found under "int" in each reply, and sends the same parameters on every
     * poll.
     */
    public class UnreadCountPoll extends RatePollingConnection {
        RemoteClient.Callback<Integer> callback;

        public UnreadCountPoll(int pollingInterval, Bundle params, RemoteClient.Callback<Integer> callback) {
            super(GroupChatManager.this.client, pollingInterval, params, ATAApplication.WORKERS);
            this.callback = callback;
        }

        @Override
        protected void onPollResult(JSONObject reply) throws ModelException, JSONException {
            try {
                // A missing or non-numeric "int" field throws JSONException, which this catch does
                // not handle, so it leaves the method.
                int value = reply.getInt("int");
                callback.onSuccess(value);
            } catch (RemoteClient.FriendlyException e) {
                // Reports a fixed message rather than the exception's own failure, unlike
                // UnreadMessagePoll.
                callback.onFailure(new RemoteClient.Failure("Error updating message count."));
            }
        }

        @Override
        protected String getRemotePath() {
            return "game/message/get_message_unread_count/";
        }

        @Override
        protected Bundle updateParameters(Bundle params, JSONObject reply) {
            return params;
        }
    }

    /**
     * UnreadMessagePoll's constructor is package-private, so this method is how other packages
     * create one.
     */
    public UnreadMessagePoll makePoll(int pollingInterval, Bundle params, RemoteClient.Callback<GroupChatHistory> callback) {
        return new UnreadMessagePoll(pollingInterval, params, callback);
    }

    public UnreadCountPoll makeUnreadPoll(int pollingInterval, Bundle params, RemoteClient.Callback<Integer> callback) {
        return new UnreadCountPoll(pollingInterval, params, callback);
    }

    /**
     * Static and offline: it only builds an Intent for GroupChatCommonActivity with the user ids
     * and group id as extras.
     */
    public static Intent chat(List<Integer> userIds, int groupId) {
        Intent rv = ActivityUtils.appIntent(GroupChatCommonActivity.class);
        // Callers must pass an ArrayList, because this cast throws ClassCastException for any
        // other List, such as an ImmutableList.
        rv.putIntegerArrayListExtra(OTHER_USER_IDS_KEY, (ArrayList<Integer>) userIds);
        rv.putExtra(GROUP_ID_KEY, groupId);
        return rv;
    }

    /**
     * Sends only group_id, with no first_id or limit, so the page chosen and its size depend on
     * the server.
     */
    public void getGroupChatRecentHistory(int groupId, RemoteClient.Callback<GroupChatHistory> callback) {
        Bundle params = new Bundle();
        params.putInt(GROUP_ID_KEY, groupId);

        client.performRemoteCall("game/message/get_group_chat_recent_history/", params, new BaseRemoteManager.ChainCallback<GroupChatHistory>(callback) {
            @Override
            public GroupChatHistory chain(JSONObject root) throws ModelException {
                return Model.create(GroupChatHistory.class, root);
            }
        });
    }

    /**
     * Sends beforeId as first_id with a limit of HISTORY_PAGINATION. For example, beforeId 500
     * sends first_id 500 and limit 30.
     */
    public void getGroupChatRecentHistoryBeforeId(int groupId, int beforeId, RemoteClient.Callback<GroupChatHistory> callback) {
        Bundle params = new Bundle();
        params.putInt(GROUP_ID_KEY, groupId);
        params.putInt(FIRST_ID_KEY, beforeId);
        params.putInt(LIMIT_KEY, HISTORY_PAGINATION);

        client.performRemoteCall("game/message/get_group_chat_recent_history/", params, new BaseRemoteManager.ChainCallback<GroupChatHistory>(callback) {
            @Override
            public GroupChatHistory chain(JSONObject root) throws ModelException {
                return Model.create(GroupChatHistory.class, root);
            }
        });
    }

    public void markGroupChatsAsRead(ArrayList<Integer> groupIds, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        // The same group_id_list key serves both mark-as-read and clear, so one selection of ids
        // works for either call.
        params.putIntegerArrayList(GROUP_ID_LIST_KEY, groupIds);

        client.performRemoteCall("game/message/mark_group_chats_as_read/", params, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject rv) throws RemoteClient.FriendlyException {
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }
        });
    }

    public void clearGroupChats(final ArrayList<Integer> groupIds, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putIntegerArrayList(GROUP_ID_LIST_KEY, groupIds);

        // One request covers every listed group, and the caller gets a single success or failure
        // for all of them.
        client.performRemoteCall("game/message/clear_multiple_group_chats/", params, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject rv) throws RemoteClient.FriendlyException {
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }
        });

    }

}
