/*
 * Sends the player's fight actions to the game server and reports the results through callbacks.
 * Attack, assassinate, scout and steal each have a short form that passes null item lists and a
 * full form. All of them end up in genericAttack, which differs only by endpoint path. Each reply
 * is turned into a FightResult by FightResultCallback, which also marks the result's used items as
 * consumed in the account store's inventory before returning the result. The opponent list comes
 * from a separate call that asks for a fixed count.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.squid.core.models.fight.FightResult;
import ata.squid.core.models.user.FightPlayer;
import ata.squid.core.stores.AccountStore;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fighting
 */
public class FightManager extends BaseRemoteManager {

    /**
     * Number of opponents asked for by every getList request, sent as the "size" parameter.
     */
    private static final int DEFAULT_BATTLE_LIST_LENGTH = 25;
    /**
     * Read by the inner FightResultCallback, which updates the inventory after each fight.
     */
    private final AccountStore accountStore;

    public FightManager(Client client, AccountStore accountStore) {
        super(client);
        this.accountStore = accountStore;
    }

    /**
     * Retrieves a list of fight suitable users.
     */
    public void getList(final RemoteClient.Callback<ImmutableList<FightPlayer>> callback) {
        Bundle params = new Bundle();
        params.putInt("size", DEFAULT_BATTLE_LIST_LENGTH);

        // The reply reaches the caller asynchronously, typed as a list of FightPlayer models.
        client.performRemoteCall("game/fight/get_fight_list/", params, new BaseRemoteManager.ModelListCallback<>(
                callback, FightPlayer.class));
    }

    public void attack(int defenderId, final RemoteClient.Callback<FightResult> callback) {
        // Null lists mean neither item_id nor transient_id is sent, so the request carries only
        // defender_id.
        attack(defenderId, null, null, callback);
    }

    public void attack(int defenderId, List<Integer> offenseList,
                       List<Integer> defenseList,
                       final RemoteClient.Callback<FightResult> callback) {
        genericAttack("game/fight/attack/", defenderId, offenseList, defenseList, callback);
    }

    public void assassinate(int defenderId, final RemoteClient.Callback<FightResult> callback) {
        assassinate(defenderId, null, null, callback);
    }

    public void assassinate(int defenderId, List<Integer> offenseList,
                            List<Integer> defenseList,
                            final RemoteClient.Callback<FightResult> callback) {
        genericAttack("game/fight/espionage/assassinate/", defenderId, offenseList, defenseList,
                callback);
    }

    public void scout(int defenderId, final RemoteClient.Callback<FightResult> callback) {
        scout(defenderId, null, null, callback);
    }

    public void scout(int defenderId, List<Integer> offenseList, List<Integer> defenseList,
                      final RemoteClient.Callback<FightResult> callback) {
        genericAttack("game/fight/espionage/scout/", defenderId, offenseList, defenseList, callback);
    }

    public void steal(int defenderId, final RemoteClient.Callback<FightResult> callback) {
        steal(defenderId, null, null, callback);
    }

    public void steal(int defenderId, List<Integer> offenseList, List<Integer> defenseList,
                      final RemoteClient.Callback<FightResult> callback) {
        genericAttack("game/fight/espionage/steal/", defenderId, offenseList, defenseList, callback);
    }

    public void genericAttack(String endPoint, int defenderId, List<Integer> offenseList,
                              List<Integer> defenseList,
                              final RemoteClient.Callback<FightResult> callback) {
        // All attacks are roughly the same, with just the endpoint changing.
        Bundle params = new Bundle();
        params.putInt("defender_id", defenderId);
        // A null list leaves its key out entirely, while an empty list still sends the key with no
        // values. Each list is copied into an ArrayList because putIntegerArrayList takes that
        // type.
        if (offenseList != null) params.putIntegerArrayList("item_id", new ArrayList<>(offenseList));
        if (defenseList != null) params.putIntegerArrayList("transient_id", new ArrayList<>(defenseList));
        // Every attack variant shares FightResultCallback, so inventory bookkeeping is the same
        // for all endpoints.
        client.performRemoteCall(endPoint, params, new FightResultCallback(callback));
    }

    /**
     * A non-static inner class, so chain can reach the enclosing manager's accountStore.
     */
    public class FightResultCallback extends BaseRemoteManager.ChainCallback<FightResult> {

        public FightResultCallback(RemoteClient.Callback<FightResult> callback) {
            super(callback);
        }

        @Override
        public FightResult chain(JSONObject root) throws RemoteClient.FriendlyException, JSONException {
            FightResult result = Model.create(FightResult.class, root);
            // Runs inside chain, so the used items are removed from the inventory before the
            // FightResult is returned.
            accountStore.getInventory().useItems(result.usedItemIdList);
            return result;
        }
    }
}
