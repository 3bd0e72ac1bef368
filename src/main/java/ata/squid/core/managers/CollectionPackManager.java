/*
 * Asks the server to roll or reroll a collection pack, sending only the caller's string as the
 * "context" parameter. Parsing the List<CollectionPackRewardRoll> result is left entirely to the
 * ChainCallback the caller supplies.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.managers.BaseRemoteManager;
import ata.squid.core.models.collection_pack.CollectionPackRewardRoll;

import com.android.tools.r8.GeneratedOutlineSupport;

import java.util.List;

public class CollectionPackManager extends BaseRemoteManager{
    public CollectionPackManager(Client client) {
        super(client);
    }

    public void fetchRolledCollectionPackRewardsRemote(String context, ChainCallback<List<CollectionPackRewardRoll>> callback) {
        Bundle params = GeneratedOutlineSupport.outline8("context", context);
        client.performRemoteCall("game/collection/roll_collection_pack", params, callback);
    }

    /**
     * Same request shape as the first roll; only the endpoint path differs.
     */
    public void rerollCollectionPackRemote(String context, ChainCallback<List<CollectionPackRewardRoll>> callback) {
        Bundle params = GeneratedOutlineSupport.outline8("context", context);
        client.performRemoteCall("game/collection/reroll_collection_pack", params, callback);
    }
}
