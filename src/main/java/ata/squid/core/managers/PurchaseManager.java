/*
 * Sends purchase, upgrade, sale, conversion, box-opening and recommendation requests to the game
 * server and folds each reply back into local client state. Each public method packs its arguments
 * into an Android Bundle under the server's parameter names. It then hands that Bundle and an
 * endpoint path to the inherited client, with a ChainCallback or ModelCallback whose chain method
 * turns the JSON reply into the value the caller's Callback expects. Before returning that value,
 * most chain bodies push the reply's changed objects into the shared AccountStore or
 * RecommenderStore, and many then recompute unit stats. The TechTree is only read here, to list
 * buildings and to look up items.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.core.util.DebugLog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.guild.GuildCost;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.tech_tree.Building;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.RecommenderStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager extends BaseRemoteManager {

    /**
     * Player-side state shared with the rest of the app; chain bodies write server replies into it
     * after each call.
     */
    private final AccountStore accountStore;
    /**
     * Static game data, read to list buildings and to find each recommended item's slot.
     */
    private final TechTree techTree;
    /**
     * Receives recommendation results so other code can read them without another request.
     */
    private final RecommenderStore recommenderStore;

    /**
     * The client goes to the base manager, which exposes it as the client field that every remote
     * method below uses.
     */
    public PurchaseManager(Client client, AccountStore accountStore, TechTree techTree, RecommenderStore recommenderStore) {
        super(client);

        this.accountStore = accountStore;
        this.techTree = techTree;
        this.recommenderStore = recommenderStore;
    }

    /**
     * Answers from the local tech tree with no server call, so the result reflects whatever the
     * tree currently holds.
     */
    public Collection<Building> getBuildingsForSale() {
        return techTree.getBuildings().values();
    }

    /**
     * Sends no parameters; the reply's "array" entry holds the avatar ids.
     */
    public void getRecommendedAvatars(Callback<List<Integer>> callback){
        client.performRemoteCall(
                "game/points/get_recommended_avatars",
                null,
                new ChainCallback<List<Integer>>(callback) {
                    @Override
                    public List<Integer> chain(JSONObject response) throws FriendlyException, JSONException {
                        // The list is stored before it is returned, so the store already holds it
                        // when the caller's callback runs.
                        List<Integer> recommendedAvatars = JSONObjects.buildList(response.getJSONArray("array"), Integer.class);
                        recommenderStore.setRecommendedAvatars(recommendedAvatars);
                        return recommendedAvatars;
                    }
                }
        );
    }

    public void getRecommendedEquipments(Callback<List<Integer>> callback){
        client.performRemoteCall(
                "game/points/get_recommended_equipments",
                null,
                new ChainCallback<List<Integer>>(callback) {
                    @Override
                    public List<Integer> chain(JSONObject response) throws FriendlyException, JSONException {
                        // Ids arrive as a flat list; the loop below groups them by equipment slot
                        // for the store, while the flat list itself is returned unchanged.
                        List<Integer> recommendedEquipments = JSONObjects.buildList(response.getJSONArray("array"), Integer.class);
                        HashMap<Integer, List<Integer>> equipmentsMap = new HashMap<>();
                        // Example: ids 5, 7 and 9, where 5 and 9 report slot 2 and 7 reports slot
                        // 3, give {2: [5, 9], 3: [7]}; an id with no slot is logged and left out
                        // of the map but still appears in the returned list.
                        for (Integer equipmentId : recommendedEquipments) {
                            Item equipment = techTree.getItem(equipmentId);
                            // The slot id from getLocationId(1) is the grouping key; a null here
                            // means the item has no restriction to group by.
                            Integer slotId = equipment.getLocationId(1); // key
                            if (slotId == null) {
                                DebugLog.e(String.format("item_id %d does not have restrictions", equipment.id));
                                continue;
                            }
                            // Creates each slot's list on first sight, so later ids for the same
                            // slot are appended in reply order.
                            if (!equipmentsMap.containsKey(slotId)) {
                                equipmentsMap.put(slotId, new ArrayList<Integer>());
                            }
                            equipmentsMap.get(slotId).add(equipmentId);
                        }
                        // The store is handed this call's map as a whole, built only from this
                        // reply.
                        recommenderStore.setRecommendedEquipments(equipmentsMap);
                        return recommendedEquipments;
                    }
                }
        );
    }

    protected static final Class<Model> GuildProfile = null;

    /**
     * Creates a guild from just a name, a description and a payment choice; the reply's
     * purchased_object carries the new guild.
     */
    public void buyGuild(String name, String description, boolean usePoints, Callback<GuildProfile> callback) {
        Bundle params = new Bundle();
        params.putString("name", name);
        params.putString("description", description);
        params.putBoolean("use_points", usePoints);

        client.performRemoteCall(
                "game/purchase/buy_guild/",
                params,
                new ChainCallback<GuildProfile>(callback) {
                    public GuildProfile chain(JSONObject response) throws JSONException, ModelException {
                        JSONObject purchasedObject = response.getJSONObject("purchased_object");

                        // A null or absent guild entry makes the callback receive null instead of
                        // a profile, so callers must handle that case.
                        if (!purchasedObject.isNull("guild")) {
                            int guildId = purchasedObject.getJSONObject("guild").getInt("id");
                            // The guild id and the whole purchased_object are passed to
                            // SharedModel to build the returned profile.
                            return SharedModel.loadFromJSON(GuildProfile.class, guildId, purchasedObject);
                        }

                        return null;
                    }
                }
        );
    }

    /**
     * Uses the same endpoint as the shorter overload, but each optional setting is sent only when
     * non-null, so omitted ones are left to the server; on success it also logs an analytics
     * event.
     */
    public void buyGuild(String name, String description, boolean usePoints, Integer guildAvatarIndex, Integer joinPolicy, Integer minCombinedStats, Callback<GuildProfile> callback) {
        Bundle params = new Bundle();
        params.putString("name", name);
        params.putString("description", description);
        params.putBoolean("use_points", usePoints);
        if (guildAvatarIndex != null) {
            // The argument is named as an index but is sent under the guild_avatar_id key.
            params.putInt("guild_avatar_id", guildAvatarIndex);
        }
        if (joinPolicy != null) {
            params.putInt("join_policy", joinPolicy);
        }
        if (minCombinedStats != null) {
            params.putInt("min_combined_stats", minCombinedStats);
        }

        client.performRemoteCall(
                "game/purchase/buy_guild/",
                params,
                new ChainCallback<GuildProfile>(callback) {
                    public GuildProfile chain(JSONObject response) throws JSONException, ModelException {
                        JSONObject purchasedObject = response.getJSONObject("purchased_object");

                        if (!purchasedObject.isNull("guild")) {
                            int guildId = purchasedObject.getJSONObject("guild").getInt("id");

                            // A separate Bundle for the analytics event; it shadows the request
                            // params, which were already sent by the time chain runs.
                            Bundle params = new Bundle();
                            params.putString("group_id", Integer.toString(guildId));
                            // Logged as join_group with the guild id as a string, only when the
                            // reply contains a guild, and before the profile is loaded.
                            SquidApplication.sharedApplication.firebaseAnalytics.logEvent("join_group", params);

                            return SharedModel.loadFromJSON(GuildProfile.class, guildId, purchasedObject);
                        }

                        return null;
                    }
                }
        );
    }

    /**
     * clientTime is sent alongside the item id; the full reply goes on to the caller after its
     * player_updates part is applied.
     */
    public void openCollectionBox(int itemId, int clientTime, Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);
        params.putInt("client_time", clientTime);

        client.performRemoteCall(
                "game/collection/open_collection_pack/",
                params,
                new ChainCallback<JSONObject>(callback) {
                    @Override
                    public JSONObject chain(JSONObject result) throws FriendlyException, JSONException {
                        // A reply without player_updates throws JSONException here, before the
                        // caller sees the result.
                        accountStore.update(result.getJSONObject("player_updates"));
                        return result;
                    }
                }
        );
    }

    /**
     * Convenience overload that pays without a token.
     */
    public void buyBuilding(int buildingId, int world, long location, Callback<Void> callback) {
        buyBuilding(buildingId, world, location, false, callback);
    }
    /**
     * world and location together identify the plot; location is a long and goes out with putLong,
     * so it keeps its full range.
     */
    public void buyBuilding(int buildingId, int world, long location, boolean useToken, Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt("building_id", buildingId);
        params.putInt("world", world);
        params.putLong("location", location);
        params.putBoolean("use_token", useToken);

        client.performRemoteCall(
                "game/purchase/buy_building/",
                params,
                new ChainCallback<Void>(callback) {
                    public Void chain(JSONObject result) throws FriendlyException, JSONException {
                        // The purchased building is written into the property before unit stats
                        // are recomputed, so the recomputation sees it.
                        accountStore.getProperty().updateBuilding(result.getJSONObject("purchased_object"));
                        accountStore.updateUnitStats();
                        return null;
                    }
                }
        );
    }

    /**
     * Buys the plot itself; the reply's purchased_object is applied as land rather than as a
     * building.
     */
    public void buyLand(int world, long location, Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt("world", world);
        params.putLong("location", location);

        client.performRemoteCall(
                "game/purchase/buy_land/",
                params,
                new ChainCallback<Void>(callback) {
                    public Void chain(JSONObject result) throws FriendlyException, JSONException {
                        accountStore.getProperty().updateLands(result.getJSONObject("purchased_object"));
                        accountStore.updateUnitStats();
                        return null;
                    }
                }
        );
    }

    /**
     * level is sent as given; the reply's building is written over the local property entry before
     * stats are recomputed.
     */
    public void upgradeBuilding(int level, int world, long location, boolean useToken, Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt("level", level);
        params.putInt("world", world);
        params.putLong("location", location);
        params.putBoolean("use_token", useToken);

        client.performRemoteCall(
                "game/purchase/upgrade_building/",
                params,
                new ChainCallback<Void>(callback) {
                    public Void chain(JSONObject result) throws FriendlyException, JSONException {
                        accountStore.getProperty().updateBuilding(result.getJSONObject("purchased_object"));
                        accountStore.updateUnitStats();
                        return null;
                    }
                }
        );
    }

    /**
     * Convenience overload that upgrades without a token.
     */
    public void upgradeBuilding(int level, int world, long location, Callback<Void> callback){
        upgradeBuilding(level, world, location, false, callback);
    }

    /**
     * Sends a building id for a plot; the reply is applied exactly like a building purchase.
     */
    public void tradeBuilding(int buildingId, int world, long location, Callback<Void> callback){
        Bundle params = new Bundle();
        params.putInt("building_id", buildingId);
        params.putInt("world", world);
        params.putLong("location", location);

        client.performRemoteCall(
                "game/purchase/trade_building/",
                params,
                new ChainCallback<Void>(callback) {
                    public Void chain(JSONObject result) throws FriendlyException, JSONException {
                        accountStore.getProperty().updateBuilding(result.getJSONObject("purchased_object"));
                        accountStore.updateUnitStats();
                        return null;
                    }
                }
        );
    }

    /**
     * The callback receives the server's refund_amount, read after the building in sold_object is
     * removed locally and stats are recomputed.
     */
    public void razeBuilding(int world, long location, Callback<Long> callback) {
        Bundle params = new Bundle();
        params.putInt("world", world);
        params.putLong("location", location);

        client.performRemoteCall(
                "game/purchase/raze_building/",
                params,
                new ChainCallback<Long>(callback) {
                    public Long chain(JSONObject result) throws FriendlyException, JSONException {
                        accountStore.getProperty().removeBuilding(result.getJSONObject("sold_object"));
                        accountStore.updateUnitStats();
                        return result.getLong("refund_amount");
                    }
                }
        );
    }

    /**
     * count is the number bought; the caller gets the full reply once the inventory and stats are
     * updated.
     */
    public void buyItem(int itemId, int count, Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);
        params.putInt("count", count);

        client.performRemoteCall(
                "game/purchase/buy_item/",
                params,
                new ChainCallback<JSONObject>(callback) {
                    public JSONObject chain(JSONObject result) throws JSONException, FriendlyException {
                        //1. update the purchased item
                        accountStore.getInventory().updateItem(result.getJSONObject("purchased_object"));

                        //2. update the user's buy counts
                        accountStore.getInventory().updateUserBuyItemCounts(result.getJSONArray("user_buy_item_counts"));

                        // Stats are recomputed last, after both inventory updates, so they see the
                        // new item and the new buy counts.
                        accountStore.updateUnitStats();
                        return result;
                    }
                }
        );
    }

    /**
     * quantity is sent as is; the GuildInfo passed on comes from the base ModelCallback working on
     * the adjusted reply.
     */
    public void buyHappyPeriod(int quantity, Callback<GuildInfo> callback) {
        Bundle params = new Bundle();
        params.putInt("quantity", quantity);

        client.performRemoteCall(
                "game/purchase/buy_happy_hour/",
                params,
                new ModelCallback<GuildInfo>(callback, GuildInfo.class) {
                    @Override
                    public GuildInfo chain(JSONObject result) throws ModelException {
                        // JSON and friendly errors from this step are dropped, so super.chain
                        // still runs with whatever the reply holds.
                        try {
                            // Copies the purchased object under the guild_info key, so both the
                            // store update and the base model build find the new guild data there.
                            result.put("guild_info", result.getJSONObject("purchased_object"));
                            accountStore.update(result);
                        } catch (JSONException | FriendlyException e) {
                        }
                        return super.chain(result);
                    }
                }
        );
    }

    /**
     * @param itemId       item being converted
     * @param conversionId conversion to perform
     * @param count        number of conversions
     * @param callback
     */
    public void convert(final int itemId, int conversionId, int count, Callback<Void> callback) {
        // The count argument goes out as conversion_count here, while convertAndActivate sends its
        // amount under count.
        Bundle params = new Bundle();
        params.putInt("item_id", itemId); //item being converted
        params.putInt("conversion_count", count);
        params.putInt("conversion_id", conversionId);

        client.performRemoteCall(
                "game/purchase/convert_item/",
                params,
                new ChainCallback<Void>(callback) {
                    public Void chain(JSONObject result) throws FriendlyException, JSONException {
                        // The whole reply goes to the store; the callback receives no value.
                        accountStore.update(result);
                        return null;
                    }
                }
        );
    }

    /**
     * Converts into a consumable and activates it in one request; activateAmount is sent under the
     * count key.
     */
    public void convertAndActivate(int consumableId, int conversionId, int activateAmount, Callback<String> callback) {
        Bundle params = new Bundle();
        params.putInt("item_id", consumableId);
        params.putInt("count", activateAmount);
        params.putInt("conversion_id", conversionId);

        client.performRemoteCall(
                "game/purchase/convert_and_activate/",
                params,
                new ChainCallback<String>(callback) {
                    @Override
                    public String chain(JSONObject result) throws FriendlyException, JSONException {
                        accountStore.update(result);
                        // A fixed string is returned whatever the reply contains; the store update
                        // above is what reflects the result.
                        return "Success!!";
                    }
                }
        );
    }

    /**
     * Unlocks a box by item id alone; the whole reply updates the store and is also handed to the
     * caller.
     */
    public void unlockTimerBox(int itemId, Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);

        client.performRemoteCall(
                "game/timer_box/unlock_timer_box/",
                params,
                new ChainCallback<JSONObject>(callback) {
                    @Override
                    public JSONObject chain(JSONObject result) throws FriendlyException, JSONException {
                        accountStore.update(result);
                        return result;
                    }
                }
        );
    }

    /**
     * position and slotNumber are passed through unchanged along with the item id and client time.
     */
    public void openTimerBox(int itemId, int clientTime, int position, int slotNumber, boolean unlockedWithTime, Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);
        params.putInt("client_time", clientTime);
        params.putInt("position", position);
        params.putInt("slot_number", slotNumber);
        // The flag goes out as the string "True" or "False" rather than as a Bundle boolean,
        // unlike use_points and use_token elsewhere in this class.
        params.putString("unlocked_with_time", unlockedWithTime ? "True" : "False");

        client.performRemoteCall(
                "game/timer_box/open_timer_box/",
                params,
                new ChainCallback<JSONObject>(callback) {
                    @Override
                    public JSONObject chain(JSONObject result) throws FriendlyException, JSONException {
                        // Only the player_updates part is applied to the store, while the caller
                        // still receives the whole reply.
                        accountStore.update(result.getJSONObject("player_updates"));
                        return result;
                    }
                }
        );
    }

    /**
     * Sends both the box id and the chosen reward id; the reply is handled like the collection and
     * timer box openings.
     */
    public void openPlayerChoiceBox(int boxItemId, int rewardItemId, Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("box_item_id", boxItemId);
        params.putInt("reward_item_id", rewardItemId);

        client.performRemoteCall(
                "game/collection/open_player_choice_box/",
                params,
                new ChainCallback<JSONObject>(callback) {
                    @Override
                    public JSONObject chain(JSONObject result) throws FriendlyException, JSONException {
                        accountStore.update(result.getJSONObject("player_updates"));
                        return result;
                    }
                }
        );
    }

    /**
     * The refund is read only after clan stats absorb sold_object, so the callback fires after the
     * local state is updated.
     */
    public void dropClanMember(int clanMemberId, Callback<Long> callback) {
        Bundle params = new Bundle();
        params.putInt("clan_member_id", clanMemberId);

        client.performRemoteCall(
                "game/purchase/drop_clan_member/",
                params,
                new ChainCallback<Long>(callback) {
                    public Long chain(JSONObject result) throws JSONException {
                        // Unlike building and item sales, this path does not recompute unit stats.
                        accountStore.getClanStats().update(result.getJSONObject("sold_object"));
                        return result.getLong("refund_amount");
                    }
                }
        );
    }

    /**
     * Applies purchased_object to clan stats; the callback receives null.
     */
    public void buyClanMember(int clanMemberId, Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt("clan_member_id", clanMemberId);

        client.performRemoteCall(
                "game/purchase/buy_clan_member/",
                params,
                new ChainCallback<Void>(callback) {
                    public Void chain(JSONObject result) throws JSONException {
                        accountStore.getClanStats().update(result.getJSONObject("purchased_object"));
                        return null;
                    }
                }
        );
    }

    /**
     * Calls the overload without a Bundle, so no parameters are sent; ModelCallback builds a
     * GuildCost from the reply.
     */
    public void getGuildCost(Callback<GuildCost> callback) {
        client.performRemoteCall(
                "game/purchase/get_guild_cost/",
                new ModelCallback<>(callback, GuildCost.class)
        );
    }

    /**
     * Mirrors buyItem: sold_object updates the inventory, stats are recomputed, and refund_amount
     * is returned.
     */
    public void sellItem(int itemId, int count, Callback<Long> callback) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);
        params.putInt("count", count);

        client.performRemoteCall(
                "game/purchase/sell_item/",
                params,
                new ChainCallback<Long>(callback) {
                    public Long chain(JSONObject result) throws JSONException, FriendlyException {
                        accountStore.getInventory().updateItem(result.getJSONObject("sold_object"));
                        accountStore.updateUnitStats();
                        return result.getLong("refund_amount");
                    }
                }
        );
    }

    /**
     * Only asks what refund a drop would give; nothing local changes, so it can be called before
     * dropClanMember to show the amount.
     */
    public void refundForDropClanMember(int clanMemberId, Callback<Long> callback) {
        Bundle params = new Bundle();
        params.putInt("clan_member_id", clanMemberId);

        client.performRemoteCall(
                "game/purchase/get_drop_clan_member_refund/",
                params,
                new ChainCallback<Long>(callback) {
                    public Long chain(JSONObject result) throws FriendlyException, JSONException {
                        // The amount sits under the key "int".
                        return result.getLong("int");
                    }
                }
        );
    }

    /**
     * Read-only query; no store is updated.
     */
    public void getMoneyToItemRate(int itemId, Callback<Long> callback) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);

        client.performRemoteCall(
                "game/purchase/get_money_to_item_rate/",
                params,
                new ChainCallback<Long>(callback) {
                    public Long chain(JSONObject result) throws FriendlyException, JSONException {
                        // Here the value is read as a string and parsed, so a non-numeric string
                        // ends in NumberFormatException rather than JSONException.
                        return Long.valueOf(result.getString("int"));
                    }
                }
        );
    }

    /**
     * The collection parameter is always sent as the string "True"; the whole reply updates the
     * store.
     */
    public void buyChangeAvatarType(int avatarType, int avatarId, Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt("avatar_type", avatarType);
        params.putInt("avatar_id", avatarId);
        params.putString("collection", "True");

        client.performRemoteCall(
                "game/points/change_avatar/",
                params,
                new ChainCallback<Void>(callback) {
                    public Void chain(JSONObject result) throws FriendlyException, JSONException {
                        accountStore.update(result);
                        return null;
                    }
                }
        );
    }

    public void buyChangeGuildAvatarType(int guildId, int avatarId, Callback<Void> callback) {
        Bundle params = new Bundle();
        params.putInt("guild_id", guildId);
        params.putInt("avatar_id", avatarId);

        // Uses the empty-call variant, so no reply is parsed and no local state changes here.
        client.performEmptyRemoteCall("game/points/change_guild_avatar/", params, callback);
    }

    /**
     * itemId is sent under speedup_id; the store absorbs the whole reply.
     */
    public void useSpeedups(int timerBoxItemId, int itemId, int count, int position, int slotNumber, Callback<JSONArray> callback) {
        Bundle params = new Bundle();
        params.putInt("timer_box_item_id", timerBoxItemId);
        params.putInt("speedup_id", itemId);
        params.putInt("count", count);
        params.putInt("position", position);
        params.putInt("slot_number", slotNumber);

        client.performRemoteCall(
                "game/timer_box/use_speedups/",
                params,
                new ChainCallback<JSONArray>(callback) {
                    @Override
                    public JSONArray chain(JSONObject result) throws FriendlyException, JSONException {
                        accountStore.update(result);
                        // The callback receives null, not an array; the effect reaches other code
                        // through the updated store.
                        return null;
                    }
                }
        );
    }

    /**
     * Takes the same parameters as useSpeedups and sends them to the buy_and_use_speedups endpoint
     * instead.
     */
    public void buyAndUseSpeedups(int timerBoxItemId, int itemId, int count, int position, int slotNumber, Callback<JSONArray> callback) {
        Bundle params = new Bundle();
        params.putInt("timer_box_item_id", timerBoxItemId);
        params.putInt("speedup_id", itemId);
        params.putInt("count", count);
        params.putInt("position", position);
        params.putInt("slot_number", slotNumber);

        client.performRemoteCall(
                "game/timer_box/buy_and_use_speedups/",
                params,
                new ChainCallback<JSONArray>(callback) {
                    @Override
                    public JSONArray chain(JSONObject result) throws FriendlyException, JSONException {
                        // As in useSpeedups, the store takes the whole reply and null goes to the
                        // callback.
                        accountStore.update(result);
                        return null;
                    }
                }
        );
    }

}
