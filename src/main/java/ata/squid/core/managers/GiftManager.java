/*
 * Handles item gifts between players: sending a gift, listing, accepting and rejecting pending
 * gift requests, and polling the server for how many are pending. The pending count lives in
 * SocialStore and is written only through setGiftRequestCount. The poll overwrites it with the
 * server's number, accepting or rejecting one gift lowers it by one locally, and accepting all
 * sets it to zero. Accepted items are merged into the account store's inventory inside the reply
 * callbacks, before the results are returned.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.ModelException;
import ata.squid.core.models.player.InventoryUpdate;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.social.GiftRequest;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.SocialStore;

import com.google.common.collect.ImmutableList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Managing of gifting between players
 */
public class GiftManager extends BaseRemoteManager {

    /**
     * Package-private so the inner callbacks can read and update the stores.
     */
    AccountStore accountStore;
    SocialStore socialStore;

    public GiftManager(Client client, AccountStore accountStore, SocialStore socialStore) {
        super(client);
        this.accountStore = accountStore;
        this.socialStore = socialStore;
    }
    
    /**
     * The single place this manager writes the pending gift count, used by the poll and by every
     * accept or reject callback.
     */
    private void setGiftRequestCount(int count) {
        socialStore.setGiftRequestCount(count);
    }

    /**
     * Gifts the given item to the user specified by toUserId.
     */
    public void giftItemById(int itemId, int toUserId, String message, boolean regift, RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);
        params.putInt("to_user_id", toUserId);
        params.putString("message", message);
        params.putBoolean("regift", regift);

        // VoidCallback gives the caller success or failure with no payload.
        client.performRemoteCall("game/gift/gift_item/", params, new BaseRemoteManager.VoidCallback(callback));
    }

    /**
     * Gets all gift requests.
     */
    public void getAllGiftRequests(RemoteClient.Callback<ImmutableList<GiftRequest>> callback) {
        // No parameters are sent, and the reply is delivered as a list of GiftRequest models.
        client.performRemoteCall("game/gift/get_all_gift_requests/", new BaseRemoteManager.ModelListCallback<>(callback, GiftRequest.class));
    }

    /**
     * Repeatedly asks get_num_gift_requests for the pending count at the given rate, with a null
     * parameter bundle, and stores the answer. It is an inner class so it can use the manager's
     * client and setGiftRequestCount.
     */
    public class Poll extends RatePollingConnection {
        Poll(int rate) throws ModelException {
            // Gifts from other players
            super(GiftManager.this.client, rate, null, ATAApplication.WORKERS);
        }

        @Override
        protected void onPollResult(JSONObject result) throws JSONException {
            // The count is read from the "int" field. getInt throws JSONException if that field is
            // missing or not a number, and that exception leaves this method as declared.
            setGiftRequestCount(result.getInt("int"));
        }

        @Override
        protected String getRemotePath() {
            return "game/gift/get_num_gift_requests/";
        }

        @Override
        protected Bundle updateParameters(Bundle params, JSONObject result) {
            // No parameters are added between polls, which matches the null bundle given at
            // construction.
            return null;
        }
    }

    /**
     * The Poll constructor is package-private, so code outside this package creates polls through
     * this method.
     */
    public Poll makePoll(int rate) throws ModelException {
        return new Poll(rate);
    }

    /**
     * Accepts a gift request.
     */
    public void acceptGiftById(int giftId, RemoteClient.Callback<PlayerItem> callback) {
        Bundle params = new Bundle();
        params.putInt("gift_id", giftId);
        // AcceptGiftCallback reads the accepted item from the reply's "accept_gift_item" object.
        params.putBoolean("accept_gift_result", true);
        client.performRemoteCall("game/gift/accept_gift/", params, new AcceptGiftCallback(callback));
    }

    /**
     * Accept all gift requests.
     */
    public void acceptAllGifts(RemoteClient.Callback<ImmutableList<PlayerItem>> callback) {
        Bundle params = new Bundle();
        params.putBoolean("accept_gift_result", true);
        // AcceptAllCallback reads the accepted items from the reply's "accept_gift_items" list.
        client.performRemoteCall("game/gift/accept_all_gifts/", params, new AcceptAllCallback(callback));
    }

    /**
     * Rejects a gift request
     */
    public void rejectGiftById(int giftId, RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt("gift_id", giftId);
        client.performRemoteCall("game/gift/reject_gift/", params, new RejectGiftCallback(callback));
    }

    private class RejectGiftCallback extends BaseRemoteManager.VoidCallback {
        public RejectGiftCallback(RemoteClient.Callback<Void> callback) {
            super(callback);
        }

        @Override
        public Void chain(JSONObject root) {
            // Lowers the locally stored count right away, for example 3 becomes 2. The next poll
            // result then replaces it with the server's figure.
            setGiftRequestCount(socialStore.giftRequestCount - 1);
            return null;
        }
    }

    private class AcceptGiftCallback extends BaseRemoteManager.ModelCallback<PlayerItem> {
        public AcceptGiftCallback(RemoteClient.Callback<PlayerItem> inventoryUpdateCallback) {
            super(inventoryUpdateCallback, PlayerItem.class);
        }

        @Override
        public PlayerItem chain(JSONObject root) throws ModelException {
            // optJSONObject yields null when the key is absent or does not hold an object.
            JSONObject gift = root.optJSONObject("accept_gift_item");

            // A missing or empty gift object gives the caller null and leaves both the inventory
            // and the count untouched.
            if (gift == null || gift.length() == 0)
                return null;

            // The parent ModelCallback parses the nested gift object as a PlayerItem.
            PlayerItem rv = super.chain(gift);
            if (rv == null)
                return null;

            // The inventory and the count change only after a non-null item has been parsed.
            accountStore.getInventory().updateInventory(rv);
            setGiftRequestCount(socialStore.giftRequestCount - 1);
            return rv;
        }
    }

    private class AcceptAllCallback extends BaseRemoteManager.ModelListCallback<PlayerItem> {
        public AcceptAllCallback(RemoteClient.Callback<ImmutableList<PlayerItem>> inventoryUpdateCallback) {
            // Tells the parent to read the list from the reply's "accept_gift_items" key.
            super(inventoryUpdateCallback, "accept_gift_items", PlayerItem.class);
        }

        @Override
        public ImmutableList<PlayerItem> chain(JSONObject root) throws ModelException, JSONException {
            ImmutableList<PlayerItem> rv = super.chain(root);

            // Wraps the accepted items in an InventoryUpdate with only userItemUpdates set, so the
            // inventory merges them in a single call.
            InventoryUpdate update = new InventoryUpdate();
            update.userItemUpdates = rv;
            accountStore.getInventory().updateInventory(update);
            // Set to zero whatever the number of items returned, since every pending request has
            // been accepted.
            setGiftRequestCount(0);
            return rv;
        }
    }
}
