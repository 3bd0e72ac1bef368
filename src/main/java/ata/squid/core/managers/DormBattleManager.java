/*
 * Client side of the dorm battle competition: it edits and submits a user's entry, fetches active
 * and single entries, gets or skips a match, and casts match and support votes. Every call sends a
 * Bundle to a fixed path, usually keyed by competition_instance_id, and parses the reply in a
 * chain override. Replies that change the user's entry become a DormBattleEntry that is written to
 * CompetitionStore; purchases and vote replies update the inventory and bank in AccountStore
 * instead. getMatch and skipMatch share ask_for_match and differ only in the path chosen.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.common.BaseFragment;
import ata.squid.core.models.dorm_battle.DormBattleEntry;
import ata.squid.core.models.dorm_battle.DormBattleEntryMatch;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.CompetitionStore;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DormBattleManager extends BaseRemoteManager {
    public static final int DORM_BATTLE_ROOM_NUMBER = 1;

    private final AccountStore accountStore;
    private final CompetitionStore competitionStore;

    public Integer supportVoteTokenId;
    public Integer voteTokenId;
    public Integer incrementerHook;

    public DormBattleManager(Client client, AccountStore accountStore, CompetitionStore competitionStore) {
        super(client);
        this.accountStore = accountStore;
        this.competitionStore = competitionStore;
    }

    /**
     * Both maps are re-keyed with string keys because JSON object keys are strings; for example
     * {12=3} is sent as {"12":3}. The call both changes the layout and buys the counted items in
     * one request.
     */
    public void changeEntry(int competitionInstanceId,
                            final Map<Integer, Integer> itemLocations,
                            final Map<Integer, Integer> fullMap, final RemoteClient.Callback<DormBattleEntry> callback) {
        Map<String, Integer> itemsMap = new HashMap<String, Integer>();
        // Values are copied as given, including null; only the keys are converted.
        for (int key : itemLocations.keySet()) {
            itemsMap.put(Integer.toString(key), itemLocations.get(key));
        }

        Map<String, Integer> purchaseItemCountMap = new HashMap<String, Integer>();
        for (int key : fullMap.keySet()) {
            purchaseItemCountMap.put(Integer.toString(key), fullMap.get(key));
        }

        final Bundle bundle = new Bundle();
        bundle.putInt("competition_instance_id", competitionInstanceId);
        bundle.putString("item_locations", new JSONObject(itemsMap).toString());
        bundle.putString("purchase_item_count_map", new JSONObject(purchaseItemCountMap).toString());

        client.performRemoteCall("game/dorm_battle/change_and_submit_entry/", bundle, new ChainCallback<DormBattleEntry>(callback) {
            @Override
            public DormBattleEntry chain(JSONObject response)
                    throws JSONException, RemoteClient.FriendlyException {

                // getJSONArray throws if the key is absent, so the reply must carry
                // purchase_results even when nothing was bought.
                final JSONArray purchaseResults = response.getJSONArray("purchase_results");
                final int purchaseResultCount = purchaseResults.length();
                // For each purchase, the bought item and its buy counts are refreshed and unit
                // stats are recomputed, so stats reflect every item in turn.
                for (int i = 0; i < purchaseResultCount; i++) {
                    final JSONObject result = purchaseResults.getJSONObject(i);
                    accountStore.getInventory().updateItem(result.getJSONObject("purchased_object"));
                    accountStore.getInventory().updateUserBuyItemCounts(result.getJSONArray("user_buy_item_counts"));
                    accountStore.updateUnitStats();
                }
                // Only the last result's bank_account is applied. With three results (indices 0 to
                // 2), index 2's balance is stored; with zero results the bank is left untouched.
                if (purchaseResultCount > 0) {
                    final JSONObject lastPurchase = purchaseResults.getJSONObject(purchaseResultCount - 1);
                    accountStore.updateBankAccount(lastPurchase.getJSONObject("bank_account"));
                }

                // Here the entry is nested under dorm_battle_entry, whereas equipItem, unequipItem
                // and submitEntry parse the whole reply as the entry.
                final DormBattleEntry dormBattleEntry = Model.create(DormBattleEntry.class, response.getJSONObject("dorm_battle_entry"));
                competitionStore.updateDormBattleEntry(dormBattleEntry);
                return dormBattleEntry;
            }
        });
    }

    public void equipItem(final int competitionInstanceId, final int itemid, final int location,
                          final RemoteClient.Callback<DormBattleEntry> callback) {
        final Bundle bundle = new Bundle();
        bundle.putInt("competition_instance_id", competitionInstanceId);
        bundle.putInt("item_id", itemid);
        bundle.putInt("location", location);

        client.performRemoteCall("game/dorm_battle/equip_item/", bundle, new ChainCallback<DormBattleEntry>(callback) {
            @Override
            public DormBattleEntry chain(JSONObject response) throws JSONException, ModelException {
                // The entire reply is the entry, and it replaces the stored entry in
                // CompetitionStore.
                DormBattleEntry new_entry = Model.create(DormBattleEntry.class, response);
                competitionStore.updateDormBattleEntry(new_entry);
                return new_entry;
            }
        });
    }

    /**
     * Takes a BaseFragment.ProgressCallback and uses the performRemoteCall overload without a
     * Bundle, so no competition id is sent.
     */
    public void getDormBattleEntries(BaseFragment.ProgressCallback<ImmutableList<DormBattleEntry>> callback) {
        client.performRemoteCall("game/dorm_battle/get_active_entries/",
            new ModelListCallback<DormBattleEntry>(callback, DormBattleEntry.class) {
                @Override
                public ImmutableList<DormBattleEntry> chain(JSONObject response) throws JSONException,
                        ModelException {
                    final ImmutableList<DormBattleEntry> dormBattleEntries = super.chain(response);
                    // After parsing, the whole list is passed to the store in one notification.
                    competitionStore.onDormBattleEntriesUpdated(dormBattleEntries);
                    return dormBattleEntries;
                }
            });
    }

    /**
     * Fetches another user's entry by entry_user_id; the result is not written to
     * CompetitionStore, unlike the entry-changing calls.
     */
    public void getEntry(final int otherUserId, final int competitionInstanceId,
                         final RemoteClient.Callback<DormBattleEntry> callback) {
        final Bundle bundle = new Bundle();
        bundle.putInt("entry_user_id", otherUserId);
        bundle.putInt("competition_instance_id", competitionInstanceId);

        client.performRemoteCall("game/dorm_battle/get_entry/", bundle,
            new ModelCallback<DormBattleEntry>(callback, DormBattleEntry.class) {
                @Override
                public DormBattleEntry chain(JSONObject response) throws ModelException {
                    // An empty response means the user has no entry
                    if (response.length() == 0) {
                        return null;
                    }
                    // A non-empty reply is parsed by the parent class into a DormBattleEntry.
                    return super.chain(response);

                }
            });
    }

    public void getMatch(int competitionInstanceId, final RemoteClient.Callback<DormBattleEntryMatch> callback) {
        ask_for_match(competitionInstanceId, callback, false);
    }

    /**
     * The reply is treated as item JSON for the inventory and is also returned raw, so the caller
     * can read any extra fields.
     */
    public void giveSupportVote(int otherUserId, int competitionInstanceId,
                                final RemoteClient.Callback<org.json.JSONObject> callback) {
        final Bundle bundle = new Bundle();
        bundle.putInt("receiving_user_id", otherUserId);
        bundle.putInt("competition_instance_id", competitionInstanceId);

        client.performRemoteCall("game/dorm_battle/give_support_vote/", bundle,
                new ChainCallback<JSONObject>(callback) {
                    @Override
                    public JSONObject chain(JSONObject response) throws JSONException, ModelException {
                        // The whole reply is passed as a single item update.
                        accountStore.getInventory().updateItem(response);
                        return response;
                    }
                });
    }

    /**
     * Same request as getMatch, sent to the skip path instead.
     */
    public void skipMatch(int competitionInstanceId, final RemoteClient.Callback<DormBattleEntryMatch> callback) {
        ask_for_match(competitionInstanceId, callback, true);
    }

    public void submitEntry(int competitionInstanceId, final RemoteClient.Callback<DormBattleEntry> callback) {
        final Bundle bundle = new Bundle();
        bundle.putInt("competition_instance_id", competitionInstanceId);

        client.performRemoteCall("game/dorm_battle/submit_entry/", bundle, new ChainCallback<DormBattleEntry>(callback) {
            @Override
            public DormBattleEntry chain(JSONObject response) throws JSONException, ModelException {
                final DormBattleEntry dormBattleEntry = Model.create(DormBattleEntry.class, response);
                competitionStore.updateDormBattleEntry(dormBattleEntry);
                return dormBattleEntry;
            }
        });
    }

    public void unequipItem(final int competitionInstanceId, final int itemid, final int location,
                            final RemoteClient.Callback<DormBattleEntry> callback) {
        final Bundle bundle = new Bundle();
        bundle.putInt("competition_instance_id", competitionInstanceId);
        bundle.putInt("item_id", itemid);
        bundle.putInt("location", location);

        client.performRemoteCall("game/dorm_battle/unequip_item/", bundle, new ChainCallback<DormBattleEntry>(callback) {
            @Override
            public DormBattleEntry chain(JSONObject response) throws JSONException, ModelException {
                final DormBattleEntry dormBattleEntry = Model.create(DormBattleEntry.class, response);
                competitionStore.updateDormBattleEntry(dormBattleEntry);
                return dormBattleEntry;
            }
        });
    }

    /**
     * Sends both sides of the match by user id; like giveSupportVote, the raw reply updates one
     * inventory item and is returned as is.
     */
    public void voteOnMatch(int competitionInstanceId, int winningPartnerId, int losingPartnerId,
                            final RemoteClient.Callback<org.json.JSONObject> callback) {
        final Bundle bundle = new Bundle();
        bundle.putInt("competition_instance_id", competitionInstanceId);
        bundle.putInt("winning_user_id", winningPartnerId);
        bundle.putInt("losing_user_id", losingPartnerId);

        client.performRemoteCall("game/dorm_battle/vote_on_match/", bundle,
                new ChainCallback<JSONObject>(callback) {
                    @Override
                    public JSONObject chain(JSONObject response) throws JSONException, ModelException {
                        accountStore.getInventory().updateItem(response);
                        return response;
                    }
                });
    }

    /**
     * skip selects the path: true sends to skip_match and false to get_match. The match is parsed
     * and returned without being stored anywhere.
     */
    private void ask_for_match(int competitionInstanceId, final RemoteClient.Callback<DormBattleEntryMatch> callback, boolean skip) {
        final String endpoint;
        final Bundle bundle = new Bundle();
        bundle.putInt("competition_instance_id", competitionInstanceId);

        if (skip) {
            endpoint = "game/dorm_battle/skip_match/";
        } else {
            endpoint = "game/dorm_battle/get_match/";
        }

        client.performRemoteCall(endpoint, bundle, new ChainCallback<DormBattleEntryMatch>(callback) {
            @Override
            public DormBattleEntryMatch chain(JSONObject response) throws JSONException, ModelException {
                return Model.create(DormBattleEntryMatch.class, response);
            }
        });
    }
}
