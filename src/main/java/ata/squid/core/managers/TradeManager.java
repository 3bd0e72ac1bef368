/*
 * Sends trade requests to the server under the "game/trade/" path. Each method packs its ids into
 * a Bundle, appends an action name to URL_PREFIX and wraps the caller's callback in a
 * ModelCallback or ModelListCallback for the reply's model type. The id key differs by endpoint:
 * "trade_id" for cancel, conclude, reject and counteroffer, "id" for the two detail calls,
 * "other_user_id" for ongoing and is_allowed, and "receiver_id" for initialize and max_limit. Item
 * offers arrive as a SparseIntArray of item id to count and are sent as one JSON string with zero
 * counts dropped. updatePostTradePlayerItems takes no callback and writes its reply into the
 * shared account inventory.
 */
package ata.squid.core.managers;

import android.os.Bundle;
import android.util.SparseIntArray;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.managers.BaseRemoteManager;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.InventoryUpdate;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.trade.TradeMaxItemCountLimit;
import ata.squid.core.models.trade.TradeUpdate;
import ata.squid.core.models.trade.TradingData;
import ata.squid.core.models.trade.TradingWarning;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;

import org.json.JSONObject;

public class TradeManager extends BaseRemoteManager {
    /**
     * Request parameter keys. The same trade can be addressed as "id" or "trade_id" depending on
     * the endpoint, so pick the key each method already uses.
     */
    private static final String PARAM_ID = "id";
    private static final String PARAM_TRADE_ID = "trade_id";
    private static final String PARAM_OTHER_USER_ID = "other_user_id";
    private static final String PARAM_RECEIVER_ID = "receiver_id";
    private static final String PARAM_ITEMS = "items";
    private static final String PARAM_ITEM_ID = "item_id";

    /**
     * Every endpoint path is this prefix plus an action name ending in "/".
     */
    private static final String URL_PREFIX = "game/trade/";

    public TradeManager(Client client) {
        super(client);
    }

    /**
     * Returns the manager held by SquidApplication.sharedApplication rather than building one, so
     * callers go through the application's client.
     */
    public static TradeManager instance() {
        return SquidApplication.sharedApplication.tradeManager;
    }

    public void cancelTrade(int tradeId, Callback<TradingData> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_TRADE_ID, tradeId);
        client.performRemoteCall(URL_PREFIX + "cancel/", params, new ModelCallback(callback, TradingData.class));
    }

    public void concludeTrade(int tradeId, Callback<TradingData> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_TRADE_ID, tradeId);
        client.performRemoteCall(URL_PREFIX + "conclude/", params, new ModelCallback(callback, TradingData.class));
    }

    /**
     * The other user is sent as "receiver_id", the key initialize uses, not "other_user_id".
     */
    public void getMaxLimitOfItem(int otherUserId, int itemId, Callback<TradeMaxItemCountLimit> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_RECEIVER_ID, otherUserId);
        params.putInt(PARAM_ITEM_ID, itemId);
        client.performRemoteCall(URL_PREFIX + "max_limit/", params, new ModelCallback(callback, TradeMaxItemCountLimit.class));
    }

    public void getOngoingTrade(int otherUserId, Callback<TradingData> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_OTHER_USER_ID, otherUserId);
        client.performRemoteCall(URL_PREFIX + "ongoing/", params, new ModelCallback(callback, TradingData.class));
    }

    /**
     * The trade id goes out under "id", unlike cancel, conclude and reject, which use "trade_id".
     */
    public void getTrade(int tradeId, Callback<TradingData> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_ID, tradeId);
        client.performRemoteCall(URL_PREFIX + "detail/", params, new ModelCallback(callback, TradingData.class));
    }

    public void getTradeUpdate(int tradeUpdateId, Callback<TradeUpdate> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_ID, tradeUpdateId);
        client.performRemoteCall(URL_PREFIX + "update_detail/", params, new ModelCallback(callback, TradeUpdate.class));
    }

    /**
     * Fire-and-forget: the reply list is parsed as PlayerItem models and written to the account
     * inventory as the userItemUpdates of a new InventoryUpdate. Its other fields keep their
     * defaults. Nothing tells the caller whether the call succeeded.
     */
    public void updatePostTradePlayerItems(int tradeUpdateId) {
        Bundle params = new Bundle();
        params.putInt(PARAM_ID, tradeUpdateId);
        client.performRemoteCall(URL_PREFIX + "post_trade_user_items/", params, new ModelListCallback(new Callback<ImmutableList<PlayerItem>>() {
            @Override
            public void onSuccess(ImmutableList<PlayerItem> result) throws FriendlyException {
                InventoryUpdate update = new InventoryUpdate();
                update.userItemUpdates = result;
                SquidApplication.sharedApplication.accountStore.getInventory().updateInventory(update);
            }

            @Override
            public void onFailure(Failure failure) {
                // Failures are ignored
            }
        }, PlayerItem.class));
    }

    /**
     * Sends the opening offer. For offeringItems {12→3, 40→0, 7→1} the "items" parameter becomes
     * {"12":3,"7":1}. Key order follows the HashMap, not the array. An empty array sends "{}".
     */
    public void initialize(int receiverId, SparseIntArray offeringItems, Callback<TradingData> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_RECEIVER_ID, receiverId);

        HashMap<String, Integer> items = new HashMap<>();
        for (int i = 0; i < offeringItems.size(); i++) {
            int key = offeringItems.keyAt(i);
            int count = offeringItems.valueAt(i);
            // Only a count of exactly zero is dropped, so negative counts are still sent.
            if (count != 0)
                items.put(Integer.toString(key), count);
        }

        // Item ids become string keys because JSON object keys must be strings. The whole map goes
        // as one string parameter.
        params.putString(PARAM_ITEMS, new JSONObject(items).toString());
        client.performRemoteCall(URL_PREFIX + "initialize/", params, new ModelCallback(callback, TradingData.class));
    }

    public void isTradingAllowed(int otherUserId, Callback<TradingWarning> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_OTHER_USER_ID, otherUserId);
        client.performRemoteCall(URL_PREFIX + "is_allowed/", params, new ModelCallback(callback, TradingWarning.class));
    }

    /**
     * Uses the same encoding as initialize, but keyed by the existing trade id instead of a
     * receiver.
     */
    public void makeCounteroffer(int tradeId, SparseIntArray items, Callback<TradingData> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_TRADE_ID, tradeId);

        HashMap<String, Integer> itemsMap = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            int key = items.keyAt(i);
            int count = items.valueAt(i);
            if (count != 0)
                itemsMap.put(Integer.toString(key), count);
        }

        params.putString(PARAM_ITEMS, new JSONObject(itemsMap).toString());
        client.performRemoteCall(URL_PREFIX + "counteroffer/", params, new ModelCallback(callback, TradingData.class));
    }

    public void rejectTrade(int tradeId, Callback<TradingData> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_TRADE_ID, tradeId);
        client.performRemoteCall(URL_PREFIX + "reject/", params, new ModelCallback(callback, TradingData.class));
    }
}
