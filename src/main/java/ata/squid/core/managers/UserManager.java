/*
 * Sends user and inventory requests and keeps the local AccountStore inventory in step with them.
 * Some calls change the store only after the server replies: unread items, sister-location checked
 * times, and the two nested callbacks used by deconstruct, transmute, upgrade and the checked-time
 * updates. pinItem, unpinItem, setItemAsRead and setAllItemsAsRead change the store right after
 * issuing the request, without waiting, so the local state changes even if the request later
 * fails. equipItem and unequipItem only parse their reply; this class does not apply it to the
 * store. getItemAmount makes no request and reads the store alone.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.EquipmentSlot;
import ata.squid.core.models.player.InventoryUpdate;
import ata.squid.core.models.player.InventoryUpdateWithResult;
import ata.squid.core.models.player.PlayerAchievement;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.user.Ally;
import ata.squid.core.stores.AccountStore;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager extends BaseRemoteManager {
    /**
     * The store whose inventory is read by getItemAmount and changed by most of the inventory
     * calls here.
     */
    private final AccountStore accountStore;

    public UserManager(Client client, AccountStore userAccountStore) {
        super(client);
        this.accountStore = userAccountStore;
    }

    /**
     * How many of a cost item the player owns. A cost item of the same line as the item being
     * upgraded (same base id) counts every level of that line.
     */
    public Integer getItemAmount(Integer baseId, Integer itemId) {
        // equals is needed because both sides are boxed Integers, and == would compare references
        // for values outside the small-integer cache. A null baseId always takes the exact-item
        // path below. Example: baseId 5 and a cost item whose tech-tree baseId is 5 gives the
        // line-wide count.
        if (baseId != null && baseId.equals(SquidApplication.sharedApplication.techTree.getItem(itemId).baseId)) {
            return accountStore.getInventory().getBaseItemCountForItem(itemId);
        }
        PlayerItem playerItem = accountStore.getInventory().getItem(itemId);
        // An item the player does not own counts as 0, never null.
        return playerItem != null ? playerItem.getCount() : 0;
    }

    public void deconstructItem(int itemId, int srcWorldId, int srcLocationId, Callback<InventoryUpdateWithResult> callback) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);
        params.putInt("world", srcWorldId);
        params.putInt("location", srcLocationId);
        // Each call deconstructs exactly one unit.
        params.putInt("count", 1);
        // The parsed result is written to the inventory inside the callback's chain, before the
        // caller sees it.
        client.performRemoteCall("game/inventory/deconstruct_item/", params, new UpdateInventoryWithResultCallback(callback, accountStore));
    }

    public void equipItem(int itemId, int srcWorldId, int srcLocationId, int targetWorldId, int targetLocationId, Callback<InventoryUpdate> callback) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);
        params.putInt("world", srcWorldId);
        params.putInt("location", srcLocationId);
        params.putInt("to_world", targetWorldId);
        params.putInt("to_location", targetLocationId);
        // The InventoryUpdate is parsed and passed on, but this method does not write it to the
        // account store.
        client.performRemoteCall("game/inventory/equip_item/", params, new ModelCallback(callback, InventoryUpdate.class));
    }

    // Returns a list of ally
    public void getClan(Callback<ImmutableList<Ally>> callback) {
        // Sends no parameters, unlike the getClan(int) overload below, which sends
        // "profile_user_id".
        client.performRemoteCall("game/user/get_clan/", new ModelListCallback(callback, Ally.class));
    }

    /**
     * The reply's "unread_items" array goes into the inventory, but chain returns null, so the
     * result passed on is null. Callers read the items from the inventory.
     */
    public void getUnreadItemsFromServer(final Callback<JSONArray> callback) {
        client.performRemoteCall("game/inventory/get_unread_items/",
                new ChainCallback<JSONArray>(callback) {
                    @Override
                    public JSONArray chain(JSONObject object) throws FriendlyException, JSONException {
                        // getJSONArray throws if the key is missing, so the inventory is left
                        // unchanged in that case.
                        JSONArray json = object.getJSONArray("unread_items");
                        accountStore.getInventory().updateUnreadItems(json);
                        return null;
                    }
                }
        );
    }

    public void getUserAchievements(int id, Callback<ImmutableList<PlayerAchievement>> callback) {
        Bundle params = new Bundle();
        params.putInt("profile_user_id", id);
        client.performRemoteCall("game/user/get_user_achievements/", params, new ModelListCallback(callback, PlayerAchievement.class));
    }

    public void isClanMember(int otherUserId, final Callback<Boolean> callback) {
        Bundle params = new Bundle();
        params.putInt("other_user_id", otherUserId);
        client.performRemoteCall("game/user/is_clan_member", params,
                new ChainCallback<Boolean>(callback) {
                    @Override
                    public Boolean chain(JSONObject object) throws FriendlyException, JSONException {
                        // The answer is read from a field literally named "boolean".
                        return object.getBoolean("boolean");
                    }
                }
        );
    }

    public void pinItem(int userItemId, Callback<JSONArray> callback) {
        Bundle params = new Bundle();
        params.putInt("item_id", userItemId);
        client.performRemoteCall("game/inventory/pin_item/", params,
                new ChainCallback<JSONArray>(callback) {
                    @Override
                    public JSONArray chain(JSONObject object) throws FriendlyException, JSONException {
                        // noop
                        return null;
                    }
                }
        );

        // The local pin happens right after the request is issued, whatever its outcome. If the
        // request fails, the item stays pinned locally.
        accountStore.getInventory().pinItem(userItemId);
    }

    public void searchClanMembersByCost(long minAvgSpinCost, long maxAvgSpinCost, int limit, int offset, Callback<ImmutableList<Ally>> callback) {
        Bundle params = new Bundle();
        params.putLong("min_cost", minAvgSpinCost);
        params.putLong("max_cost", maxAvgSpinCost);
        params.putInt("limit", limit);
        params.putInt("offset", offset);
        // The "users" argument makes ModelListCallback read the list from that key of the reply.
        client.performRemoteCall("game/user/search_clan_members_by_cost/", params, new ModelListCallback(callback, "users", Ally.class));
    }

    public void setAllItemsAsRead(Callback<JSONArray> callback) {
        // No parameters are sent. chain returns null, so the callback gets null on success.
        client.performRemoteCall("game/inventory/set_all_items_as_read/", null,
                new ChainCallback<JSONArray>(callback) {
                    @Override
                    public JSONArray chain(JSONObject object) throws FriendlyException, JSONException {
                        return null;
                    }
                }
        );

        // removeAllItems runs immediately, before and regardless of the server's reply.
        accountStore.getInventory().removeAllItems();
    }

    public void setItemAsRead(int userUnreadItemId, final Callback<JSONArray> callback) {
        Bundle params = new Bundle();
        params.putInt("item_id", userUnreadItemId);
        client.performRemoteCall("game/inventory/set_item_as_read/", params,
                new ChainCallback<JSONArray>(callback) {
                    @Override
                    public JSONArray chain(JSONObject object) throws FriendlyException, JSONException {
                        // The value is discarded. This line only throws JSONException when the
                        // reply lacks "unread_items".
                        object.getJSONArray("unread_items");
                        return null;
                    }
                }
        );
        // The local removal is immediate and is not undone if the request fails.
        accountStore.getInventory().removeUnreadItem(userUnreadItemId);
    }

    public void setLastViewedWorld(int lastViewedWorldOrdinal) {
        Bundle params = new Bundle();
        params.putInt("world", lastViewedWorldOrdinal);
        // Passing a null callback means the reply and any failure go unobserved here.
        client.performRemoteCall("game/user/set_last_viewed_world/", params, null);
    }

    public void setStatusMessage(String message, final Callback<Void> callback) {
        // A null message is sent as an empty string, so the "message" parameter is always present.
        if (message == null) {
            message = "";
        }

        Bundle params = new Bundle();
        params.putString("message", message);
        // The reply body is ignored; success reaches the caller as null, and failures pass through
        // unchanged.
        client.performRemoteCall("game/user/set_status_message/", params, new Callback<JSONObject>() {
            @Override
            public void onFailure(Failure failure) {
                callback.onFailure(failure);
            }

            @Override
            public void onSuccess(JSONObject result) throws FriendlyException {
                callback.onSuccess(null);
            }
        });
    }

    public void transmuteItem(int itemId, int srcWorldId, int srcLocationId, Callback<InventoryUpdateWithResult> callback) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);
        params.putInt("world", srcWorldId);
        params.putInt("location", srcLocationId);
        // One unit per call, as with deconstructItem.
        params.putInt("count", 1);
        client.performRemoteCall("game/inventory/transmute_item/", params, new UpdateInventoryWithResultCallback(callback, accountStore));
    }

    public void unequipItem(int itemId, int srcWorldId, int srcLocationId, Callback<InventoryUpdate> callback) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);
        params.putInt("world", srcWorldId);
        params.putInt("location", srcLocationId);
        client.performRemoteCall("game/inventory/unequip_item/", params, new ModelCallback(callback, InventoryUpdate.class));
    }

    public void unpinItem(int userItemId, final Callback<JSONArray> callback) {
        Bundle params = new Bundle();
        params.putInt("item_id", userItemId);
        client.performRemoteCall("game/inventory/unpin_item/", params,
                new ChainCallback<JSONArray>(callback) {
                    @Override
                    public JSONArray chain(JSONObject object) throws FriendlyException, JSONException {
                        // noop
                        return null;
                    }
                }
        );

        // Like pinItem, the store changes without waiting for the reply.
        accountStore.getInventory().unpinItem(userItemId);
    }

    public void updateEquipmentLocationCheckedTime(int worldId, int locationId, Callback<EquipmentSlot> callback) {
        Bundle params = new Bundle();
        params.putInt("world", worldId);
        params.putInt("location", locationId);
        // The checked time comes from the app's server-time value, not the device clock.
        params.putLong("checked_time", SquidApplication.sharedApplication.getCurrentServerTime());

        // The reply is parsed into one EquipmentSlot and stored as that location's latest state.
        client.performRemoteCall("game/inventory/update_equipment_location_checked_time/", params, new UpdateEquipmentLocationCallback(callback, accountStore));
    }

    public void updateEquipmentSisterLocationsCheckedTime(int worldId, int locationId, Callback<List<EquipmentSlot>> callback) {
        Bundle params = new Bundle();
        params.putInt("world", worldId);
        params.putInt("location", locationId);
        params.putLong("checked_time", SquidApplication.sharedApplication.getCurrentServerTime());

        client.performRemoteCall("game/inventory/update_equipment_sister_locations_checked_time/", params, new ChainCallback<List<EquipmentSlot>>(callback) {
            @Override
            public List<EquipmentSlot> chain(JSONObject object) throws FriendlyException, JSONException {
                // The slots come from the reply's "array" key. The whole list is applied to the
                // inventory in one call and then returned.
                List<EquipmentSlot> slots = JSONObjects.buildList(object.getJSONArray("array"), EquipmentSlot.class);
                accountStore.getInventory().bulkUpdateEquipmentLocationLatest(slots);
                return slots;
            }
        });
    }

    /**
     * Sends only the time, with no world or location, but is handled by the same slot callback as
     * a single location.
     */
    public void updateGuildAvatarCheckedTime(Callback<EquipmentSlot> callback) {
        Bundle params = new Bundle();
        params.putLong("checked_time", SquidApplication.sharedApplication.getCurrentServerTime());
        client.performRemoteCall("game/inventory/update_guild_avatar_checked_time/", params, new UpdateEquipmentLocationCallback(callback, accountStore));
    }

    public void upgradeItem(int itemId, int upgradeId, int srcWorldId, int srcLocationId, Callback<InventoryUpdateWithResult> callback) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);
        params.putInt("upgrade_id", upgradeId);
        params.putInt("world", srcWorldId);
        params.putInt("location", srcLocationId);
        client.performRemoteCall("game/inventory/upgrade_item/", params, new UpdateInventoryWithResultCallback(callback, accountStore));
    }

    /**
     * Same endpoint as getClan(Callback), with the profile user's id added.
     */
    public void getClan(int userId, Callback<ImmutableList<Ally>> callback) {
        Bundle params = new Bundle();
        params.putInt("profile_user_id", userId);
        client.performRemoteCall("game/user/get_clan/", params, new ModelListCallback(callback, Ally.class));
    }

    /**
     * Shared by deconstructItem, transmuteItem and upgradeItem so that every inventory-changing
     * result is applied to the store the same way.
     */
    public static class UpdateInventoryWithResultCallback extends ModelCallback<InventoryUpdateWithResult> {
        private final AccountStore userAccountStore;

        public UpdateInventoryWithResultCallback(Callback<InventoryUpdateWithResult> inventoryUpdateCallback,
                                                 AccountStore userAccountStoreInstance) {
            super(inventoryUpdateCallback, InventoryUpdateWithResult.class);
            this.userAccountStore = userAccountStoreInstance;
        }

        @Override
        public InventoryUpdateWithResult chain(JSONObject object) throws ModelException {
            // If parsing throws ModelException, the store update below never runs.
            InventoryUpdateWithResult obj = super.chain(object);
            userAccountStore.getInventory().updateInventory(obj);
            return obj;
        }
    }

    /**
     * Shared by the single-location and guild-avatar checked-time calls.
     */
    public static class UpdateEquipmentLocationCallback extends ModelCallback<EquipmentSlot> {
        private final AccountStore userAccountStore;

        public UpdateEquipmentLocationCallback(Callback<EquipmentSlot> inventoryUpdateCallback,
                                               AccountStore userAccountStoreInstance) {
            super(inventoryUpdateCallback, EquipmentSlot.class);
            this.userAccountStore = userAccountStoreInstance;
        }

        @Override
        public EquipmentSlot chain(JSONObject object) throws ModelException {
            EquipmentSlot obj = super.chain(object);
            // The stored slot is the parsed object itself, which is also what this method returns.
            userAccountStore.getInventory().updateEquipmentLocationLatest(obj);
            return obj;
        }
    }
}
