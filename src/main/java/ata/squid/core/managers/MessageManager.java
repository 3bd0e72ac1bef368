/*
 * Sends chat, wall, feedback and tracking requests to the server and copies some results into the
 * app's shared stores. A successful global announcement is pushed into the public chat store, and
 * its price is deducted from the local inventory as speaker items. Global chat prices are fetched
 * into the same store only while it reports them unloaded. Three public flags for the review
 * prompt, email verification and marketing consent are only stored here through setters; no method
 * in this class reads them or sends them to the server.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.chat.PlayerAnnouncement;
import ata.squid.core.models.chat.PlayerAnnouncementInfo;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.social.WallPost;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager extends BaseRemoteManager {
    /**
     * Public, so they can be written directly as well as through the setters, which only assign.
     */
    public boolean showReviewPrompt;
    public boolean askEmailVerification;
    public boolean showMarketingConsent;

    public MessageManager(Client client) {
        super(client);
    }

    public void getGlobalPlayerAnnouncementInfo(RemoteClient.Callback<PlayerAnnouncementInfo> callback) {
        client.performRemoteCall("game/message/get_global_player_announcement_info/",
            new ModelCallback(callback, PlayerAnnouncementInfo.class));
    }

    /**
     * expectedPrice is final because the anonymous callback reads it later to know how many
     * speakers to remove.
     */
    public void sendGlobalPlayerAnnouncement(String message, final int expectedPrice, int expectedUptime, RemoteClient.Callback<Void> callback) {
        Bundle sendGlobalPlayerAnnouncementBundle = new Bundle();
        sendGlobalPlayerAnnouncementBundle.putString("message", message);
        sendGlobalPlayerAnnouncementBundle.putInt("expected_price", expectedPrice);
        sendGlobalPlayerAnnouncementBundle.putInt("expected_uptime", expectedUptime);
        client.performRemoteCall("game/message/send_global_player_announcement/",
            sendGlobalPlayerAnnouncementBundle, new ChainCallback<Void>(callback) {

                @Override
                public Void chain(JSONObject data) throws RemoteClient.FriendlyException, JSONException {
                    // Runs only after a successful response: the announcement is parsed and pushed
                    // to the public chat store before any speaker is deducted locally.
                    final PlayerAnnouncement newAnnouncement = Model.create(PlayerAnnouncement.class, data);
                    SquidApplication.sharedApplication.publicChatStore.updatePlayerAnnouncement(newAnnouncement);
                    // Example: expectedPrice 3 removes three speakers one at a time, and zero or a
                    // negative price removes none. The count comes from the caller's expected
                    // price, not from the response.
                    for (int index = 0; index < expectedPrice; ++index) {
                        Inventory inventory = SquidApplication.sharedApplication.accountStore.getInventory();
                        // Remove one speaker from the local inventory per unit of the price
                        inventory.useItem(inventory.getSpeakerItemId());
                    }
                    return null;
                }
            });
    }

    public void sendRegenNotice(int timeHours, String message, RemoteClient.Callback<Void> callback) {
        Bundle sendRegenNoticeBundle = new Bundle();
        // The hours value goes under the camelCase key timeHours, unlike the snake_case keys
        // elsewhere in this class.
        sendRegenNoticeBundle.putInt("timeHours", timeHours);
        sendRegenNoticeBundle.putString("message", message);
        client.performRemoteCall("game/message/send_regen_notice", sendRegenNoticeBundle, new VoidCallback(callback));
    }

    /**
     * Sends a post to the specified wall.
     */
    public void sendComment(int recipientId, String comment, RemoteClient.Callback<WallPost> callback) {
        Bundle messageBundle = new Bundle();
        messageBundle.putInt("recipient_id", recipientId);
        messageBundle.putString("comment", comment);
        client.performRemoteCall("game/message/send_comment/", messageBundle, new ModelCallback(callback, WallPost.class));
    }

    /**
     * Sends feedback to Ata
     */
    public void sendFeedback(String message, final RemoteClient.Callback<Void> callback) {
        Bundle feedbackBundle = new Bundle();
        feedbackBundle.putString("feedback", message);
        client.performRemoteCall("game/message/send_feedback/", feedbackBundle, new VoidCallback(callback));
    }

    /**
     * Sends feedback to Ata's slack
     */
    public void sendSlackFeedback(String message, final RemoteClient.Callback<Void> callback) {
        Bundle feedbackBundle = new Bundle();
        feedbackBundle.putString("feedback", message);
        client.performRemoteCall("game/message/send_slack_feedback/", feedbackBundle, new VoidCallback(callback));
    }

    /**
     * Sets the notices last viewed id
     */
    public void setNoticesLastViewedId(int noticesLastViewedId, RemoteClient.Callback callback) {
        Bundle lastViewedBundle = new Bundle();
        lastViewedBundle.putInt("last_viewed_id", noticesLastViewedId);
        // The caller's callback goes to the client as it is, without a VoidCallback wrapper, and
        // its raw type carries no result type.
        client.performRemoteCall("game/message/set_notices_last_viewed_id/", lastViewedBundle, callback);
    }

    /**
     * Loads the global chat price info into the chat store, unless it was already loaded
     */
    public void getGlobalChatPriceInfo() {
        // If the store already reports the costs as loaded, nothing is sent and no callback runs.
        if (!SquidApplication.sharedApplication.publicChatStore.hasLoadedChatCosts) {
            // VoidCallback is given no caller callback; the override copies the response into the
            // chat store before delegating to super.onSuccess.
            client.performRemoteCall("game/message/get_global_chat_price_info/", new VoidCallback(null) {
                @Override
                public void onSuccess(JSONObject object) throws RemoteClient.FriendlyException {
                    SquidApplication.sharedApplication.publicChatStore.updateChatCosts(object);
                    super.onSuccess(object);
                }
            });
        }
    }

    /**
     * Deletes multiple comments
     */
    public void deleteComments(ArrayList<Integer> commentIdList, RemoteClient.Callback<Void> callback) {
        Bundle deleteCommentsBundle = new Bundle();
        // The ids travel as one Integer ArrayList in the bundle; deleteComment sends a single int
        // under a different key and path.
        deleteCommentsBundle.putIntegerArrayList("comment_id_list", commentIdList);
        client.performRemoteCall("game/message/delete_comments/", deleteCommentsBundle, new VoidCallback(callback));
    }
    
    /**
     * Deletes a single comment
     */
    public void deleteComment(int commentId, RemoteClient.Callback<Void> callback) {
        Bundle deleteCommentBundle = new Bundle();
        deleteCommentBundle.putInt("comment_id", commentId);
        client.performRemoteCall("game/message/delete_comment/", deleteCommentBundle, new VoidCallback(callback));
    }

    public void trackReviewed(final RemoteClient.Callback<Void> callback) {
        Bundle reviewedBundle = new Bundle();
        // An empty bundle is still sent, because the endpoint takes no parameters.
        client.performRemoteCall("game/message/track_reviewed/", reviewedBundle, new VoidCallback(callback));
    }

    /**
     * Only sets the field; nothing is sent to the server.
     */
    public void setShowReviewPrompt(boolean showReviewPrompt) {
        this.showReviewPrompt = showReviewPrompt;
    }

    public void setAskEmailVerification(boolean askEmailVerification) {
        this.askEmailVerification = askEmailVerification;
    }

    public void setShowMarketingConsent(boolean showMarketingConsent) {
        this.showMarketingConsent = showMarketingConsent;
    }

    public void trackOpinion(int opinion, RemoteClient.Callback<Void> callback) {
        Bundle trackOpinionBundle = new Bundle();
        // The opinion value is sent as given, with no range check here.
        trackOpinionBundle.putInt("opinion", opinion);
        client.performRemoteCall("game/message/track_opinion/", trackOpinionBundle, new VoidCallback(callback));
    }

}
