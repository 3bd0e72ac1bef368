/*
 * Keeps the public chat store in step with the server and sends chat messages. The one-shot checks
 * and the periodic Poll tell the server which messages are already held by sending the id of the
 * newest message of each kind, taken from the store or from the previous poll response, and each
 * reply goes to store.updateFromPoll. The send methods post a message and then, inside the chain
 * callback, add the parsed model to the store; global and clan announcement sends also use up
 * speaker items. Each instance also registers for "player_packet" responses and clears guild chat
 * when guild_info reports a guild id of 0.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.chat.ChatChannel;
import ata.squid.core.models.chat.ClubAnnouncementMessage;
import ata.squid.core.models.chat.Message;
import ata.squid.core.models.chat.PlayerAnnouncement;
import ata.squid.core.models.chat.Topic;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.stores.PublicChatStore;

import com.google.common.primitives.Ints;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicChatManager extends BaseRemoteManager implements ResponseHooks.Hook {

    /**
     * Shared by the checks, the Poll, the send callbacks and the topic update; guildTopic is
     * assigned directly, and its id later feeds the guild last id.
     */
    private final PublicChatStore store;

    public PublicChatManager(Client client, PublicChatStore store) {
        super(client);
        this.store = store;

        // Each instance registers itself while it is being built, so responseHookTriggered runs
        // for every "player_packet" response from then on.
        ResponseHooks.register("player_packet", this);
    }

    @Override
    public String friendlyName() {
        return "publicChat";
    }

    /**
     * Get all chat messages at once.
     */
    public void checkAllChats() {
        // Uses the full set of last ids: global, guild (topic included), clan and player
        // announcements, plus the flags.
        Bundle params = getChatLastIds();
        client.performRemoteCall("game/poll/chat/", params, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
                store.updateFromPoll(response);
            }

            // A failed call leaves the store as it is and reports nothing, because there is no
            // caller callback here.
            @Override
            public void onFailure(RemoteClient.Failure failure) {

            }

        });
    }

    /**
     * Get just clan chat.
     */
    public void checkClanChat() {
        Bundle params = new Bundle();

        List<Message> clanChat = store.getClanChat();
        // Sends 0 when clan chat is empty, whereas getChatLastIds leaves the key out in that case;
        // for example, a list ending with id 57 sends 57.
        int lastId = clanChat.size() > 0 ? clanChat.get(clanChat.size() - 1).id : 0;
        params.putInt("clan_chat_last_id", lastId);

        client.performRemoteCall("game/poll/clan_chat/", params, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
                store.updateFromPoll(response);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {

            }

        });
    }

    /**
     * Creates a poll that periodically checks for new chat messages.
     *
     * @param pingRate Rate at which the poll is performed
     * @return Poll object
     */
    public Poll makePoll(int pingRate) {
        Bundle params = null;
        // params stays null unless chat channels are enabled, and updateParameters copies
        // prevParams only when it is not null.
        if (SquidApplication.sharedApplication.chatChannelsEnabled) {
            params = new Bundle();
            params.putBoolean("use_chat_channels", true);
        }

        // Apart from the optional channel flag, last-id keys reach the poll only through
        // updateParameters, which builds them from each response.
        return new Poll(pingRate, params);
    }

    /**
     * Helper to get what chat messages we last polled for by finding the ids for the last messages
     * we received. These ids are used to tell the server which chat messages we last received
     * so it will only send new ones.
     *
     * @return Bundle of remote call parameters of last received chat messages
     */
    public Bundle getChatLastIds() {
        Bundle params = new Bundle();

        List<Message> globalChat = store.getGlobalChat();
        // A key is added only when that list is non-empty, so an empty list sends no last id for
        // that chat instead of 0.
        if (globalChat != null && globalChat.size() > 0) {
            params.putInt("global_messages_last_id", globalChat.get(globalChat.size() - 1).id);
        }

        List<Message> guildChat = store.getGuildChat(false);
        int guildLastId = 0;
        if (guildChat != null && guildChat.size() > 0) {
            guildLastId = guildChat.get(guildChat.size() - 1).id;
        }
        // The guild topic id counts as a guild last id; for example, a newest guild message with
        // id 40 and a topic with id 45 send 45.
        if (store.guildTopic != null) {
            guildLastId = Ints.max(guildLastId, store.guildTopic.id);
        }
        // An id of 0 is never sent here, so with no guild messages and no topic the key is left
        // out.
        if (guildLastId > 0) {
            params.putInt("guild_chat_last_id", guildLastId);
        }

        List<Message> clanChat = store.getClanChat();
        if (clanChat != null && clanChat.size() > 0) {
            params.putInt("clan_chat_last_id", clanChat.get(clanChat.size() - 1).id);
        }

        List<PlayerAnnouncement> announcements = store.getPlayerAnnouncements();
        if (announcements != null && announcements.size() > 0) {
            params.putInt("global_player_announcements_last_id", announcements.get(announcements.size() - 1).id);
        }

        // Always requested, just as Poll.updateParameters sets it on every cycle.
        params.putBoolean("receive_group_announcement_enabled", true);

        if (SquidApplication.sharedApplication.chatChannelsEnabled) {
            params.putBoolean("use_chat_channels", true);
        }

        return params;
    }

    public void resetGuildChat() {
        store.resetGuildChat();
    }

    @Override
    public void responseHookTriggered(JSONObject response) throws RemoteClient.FriendlyException,
            JSONException {
        // isNull is true both for a missing key and for JSON null, so neither case builds a
        // GuildInfo.
        JSONObject guildInfo = response.isNull("guild_info") ? null : response.getJSONObject("guild_info");
        GuildInfo newGuildInfo = guildInfo == null ? null : Model.create(GuildInfo.class, guildInfo);

        // Only a GuildInfo that is present and has guildId 0 clears the guild chat; a missing
        // guild_info leaves it unchanged.
        if (newGuildInfo != null && newGuildInfo.guildId == 0) {
            resetGuildChat();
        }
    }

    public void sendClanChat(String message, final RemoteClient.Callback<Message> callback) {
        Bundle params = new Bundle();
        params.putString("message", message);

        // chain parses the reply into a Message and appends it to the store's clan chat before
        // returning it, so the store holds the sent message.
        client.performRemoteCall("game/message/send_clan_chat/", params, new BaseRemoteManager.ChainCallback<Message>(callback) {
            @Override
            public Message chain(JSONObject response) throws ModelException {
                Message chat = Model.create(Message.class, response);

                store.addClanChat(chat);

                return chat;
            }
        });
    }

    /**
     * Globally announces something on behalf of a clan
     *
     * @param message The message to send
     * @param groupId The clan the announcement is made for
     * @param chatChannelId The channel to send the message to. If chat channels aren't enabled, this parameter is not used.
     * @param callback Called when the remote call is complete
     */
    public void sendClubAnnouncementMessage(String message, int groupId, final Integer chatChannelId, final RemoteClient.Callback<ClubAnnouncementMessage> callback) {
        Bundle params = new Bundle();
        params.putString("message", message);
        params.putInt("group_id", groupId);

        final ChatChannel channel;
        // A channel is looked up, and chat_channel_id is sent, only when the feature is on and an
        // id was given; otherwise the default club cost applies.
        if (SquidApplication.sharedApplication.chatChannelsEnabled && chatChannelId != null) {
            channel = SquidApplication.sharedApplication.techTree.getChatChannel(chatChannelId);
            params.putInt("chat_channel_id", chatChannelId);
        } else {
            channel = null;
        }

        client.performRemoteCall("game/message/send_group_announcement_message/", params, new BaseRemoteManager.ChainCallback<ClubAnnouncementMessage>(callback) {
            @Override
            public ClubAnnouncementMessage chain(JSONObject response) throws ModelException {
                ClubAnnouncementMessage chat = Model.create(ClubAnnouncementMessage.class, response);

                store.addGlobalChat(chat);

                // The cost is the channel's speakerCost, or else clubAnnouncementCost, which is
                // read from the application's publicChatStore and not from the store field.
                int cost;
                if (channel != null) {
                    // A channel message goes into both the global list and that channel's list.
                    store.addGlobalChannelChat(chat, channel.chatChannelId);
                    cost = channel.speakerCost;
                } else {
                    cost = SquidApplication.sharedApplication.publicChatStore.clubAnnouncementCost;
                }

                // Also reads the country code from the same send response.
                store.updateChatCountryCode(response);

                // use up their chat item after they send their message
                Inventory inventory = SquidApplication.sharedApplication.accountStore.getInventory();
                // Calls useItem once per unit of cost with the speaker item id; a cost of 3 makes
                // three calls, and a cost of 0 uses nothing.
                for (int i = 0; i < cost; i++) {
                    inventory.useItem(inventory.getSpeakerItemId());
                }

                return chat;
            }
        });
    }

    public void sendGuildChat(String message, final RemoteClient.Callback<Message> callback) {
        Bundle params = new Bundle();
        params.putString("message", message);

        // Unlike the global sends, a guild message costs no items and is added only to the guild
        // chat.
        client.performRemoteCall("game/message/send_guild_chat/", params, new BaseRemoteManager.ChainCallback<Message>(callback) {
            @Override
            public Message chain(JSONObject response) throws ModelException {
                Message chat = Model.create(Message.class, response);

                store.addGuildChat(chat);

                return chat;
            }
        });
    }

    /**
     * Sends a public message to everyone on the server
     *
     * @param message The message to send
     * @param chatChannelId The channel to send the message to. If chat channels aren't enabled, this parameter is not used.
     * @param callback Called when the remote call is complete
     */
    public void sendGlobalMessage(String message, final Integer chatChannelId, final RemoteClient.Callback<Message> callback) {
        Bundle params = new Bundle();
        params.putString("message", message);

        final ChatChannel channel;
        // The same channel rule as sendClubAnnouncementMessage, but without a channel the cost
        // falls back to globalChatCost.
        if (SquidApplication.sharedApplication.chatChannelsEnabled && chatChannelId != null) {
            channel = SquidApplication.sharedApplication.techTree.getChatChannel(chatChannelId);
            params.putInt("chat_channel_id", chatChannelId);
        } else {
            channel = null;
        }

        client.performRemoteCall("game/message/send_global_message/", params, new BaseRemoteManager.ChainCallback<Message>(callback) {
            @Override
            public Message chain(JSONObject response) throws ModelException {
                Message chat = Model.create(Message.class, response);

                store.addGlobalChat(chat);

                int cost;
                if (channel != null) {
                    store.addGlobalChannelChat(chat, channel.chatChannelId);
                    cost = channel.speakerCost;
                } else {
                    // Read through the application's publicChatStore, like clubAnnouncementCost
                    // above.
                    cost = SquidApplication.sharedApplication.publicChatStore.globalChatCost;
                }

                store.updateChatCountryCode(response);

                // use up their chat item after they send their message
                Inventory inventory = SquidApplication.sharedApplication.accountStore.getInventory();
                for (int i = 0; i < cost; i++) {
                    inventory.useItem(inventory.getSpeakerItemId());
                }

                return chat;
            }
        });
    }

    public void updateGuildTopic(String topicContent, RemoteClient.Callback<Topic> callback) {
        Bundle params = new Bundle();
        params.putString("topic", topicContent);

        client.performRemoteCall("game/message/update_guild_topic/", params, new BaseRemoteManager.ChainCallback<Topic>(callback) {
            @Override
            public Topic chain(JSONObject response) throws ModelException {
                // Storing the topic means its id can raise guild_chat_last_id on the next call to
                // getChatLastIds.
                Topic topic = Topic.create(response);

                store.guildTopic = topic;

                return topic;
            }
        });
    }


    /**
     * A rate-driven poll that uses the outer manager's client and store; each response goes to the
     * store, and updateParameters builds the parameters for the next request from that response.
     */
    public class Poll extends RatePollingConnection {
        Poll(int pingRate, Bundle params) {
            super(PublicChatManager.this.client, pingRate, params, ATAApplication.WORKERS);
        }

        @Override
        protected void onPollResult(JSONObject response) throws ModelException {
            store.updateFromPoll(response);
        }

        /**
         * Removes only the guild last id from the parameters the connection holds and leaves the
         * others in place.
         */
        protected void resetGuildChatPoll() {
            if (currentParams.containsKey("guild_chat_last_id")) {
                currentParams.remove("guild_chat_last_id");
            }
        }

        @Override
        protected Bundle updateParameters(Bundle prevParams, JSONObject response) throws JSONException {
            // Starting from a copy of the previous parameters keeps keys that this response does
            // not touch, such as use_chat_channels or the last id of a chat with no new messages.
            Bundle params = new Bundle();
            if (prevParams != null) {
              params.putAll(prevParams);
            }
            params.putBoolean("receive_group_announcement_enabled", true);

            JSONArray clanChat = response.optJSONArray("clan_chat");
            JSONArray globalMessages = response.optJSONArray("global_messages");
            JSONArray guildChat = response.optJSONArray("guild_chat");
            JSONArray groupChat = response.optJSONArray("group_announcement_messages");
            JSONArray globalPlayerAnnouncements = response.optJSONArray("global_player_announcements");

            // The last element of each array is taken as the newest, and its id becomes the next
            // last id.
            if (clanChat != null && clanChat.length() > 0) {
                JSONObject clanMessage = clanChat.getJSONObject(clanChat.length() - 1);
                params.putInt("clan_chat_last_id", clanMessage.getInt("id"));
            }

            if (globalMessages != null && globalMessages.length() > 0) {
                JSONObject globalMessage = globalMessages.getJSONObject(globalMessages.length() - 1);
                params.putInt("global_messages_last_id", globalMessage.getInt("id"));
            }

            if (groupChat != null && groupChat.length() > 0) {
                JSONObject groupMessage = groupChat.getJSONObject(groupChat.length() - 1);
                params.putInt("group_announcement_messages_last_id", groupMessage.getInt("id"));
            }

            int guildLastId = 0;

            //Don't try to access the Integer if it is null.
            try {
                guildLastId = (Integer) prevParams.get("guild_chat_last_id");
            }catch(NullPointerException e){}
            // With no guild_chat key the guild id drops to 0; an empty array keeps the previous
            // id; a non-empty one takes the larger, so a previous 40 against a newest 38 stays 40.
            if (guildChat == null) {
                guildLastId = 0;
            } else if (guildChat.length() > 0) {
                JSONObject guildMessage = guildChat.getJSONObject(guildChat.length() - 1);
                guildLastId = Ints.max(guildMessage.getInt("id"), guildLastId);
            }

            // The topic id can raise the guild id even after it was reset; for example, with no
            // guild_chat and a topic with id 12 the result is 12.
            if (!response.isNull("guild_topic")) {
                JSONObject topic = response.getJSONObject("guild_topic");
                guildLastId = Ints.max(guildLastId, topic.getInt("id"));
            }

            // Always written, even as 0, whereas getChatLastIds leaves a zero guild id out.
            params.putInt("guild_chat_last_id", guildLastId);

            if (globalPlayerAnnouncements != null && globalPlayerAnnouncements.length() > 0) {
                JSONObject playerAnnouncement = globalPlayerAnnouncements.getJSONObject(globalPlayerAnnouncements.length() - 1);
                params.putInt("global_player_announcements_last_id", playerAnnouncement.getInt("id"));
            }

            return params;
        }

        @Override
        protected String getRemotePath() {
            // The same endpoint that checkAllChats calls once.
            return "game/poll/chat/";
        }
    }

}
