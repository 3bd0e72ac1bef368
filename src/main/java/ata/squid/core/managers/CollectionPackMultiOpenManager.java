package ata.squid.core.managers;

import ata.core.clients.Client;
import ata.core.managers.BaseRemoteManager;
import ata.squid.core.stores.CollectionPackStore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multi open jobs of collection packs: the login packet gives the running jobs and the queue limit.
 */
public class CollectionPackMultiOpenManager extends BaseRemoteManager {
    public static final String JOBS_KEY = "collection_pack_multi_open_jobs";
    public static final String MAX_QUEUE_AMOUNT_KEY = "collection_pack_multi_open_max_queue_amount";

    private final CollectionPackStore collectionPackStore;

    public CollectionPackMultiOpenManager(Client client, CollectionPackStore collectionPackStore) {
        super(client);
        this.collectionPackStore = collectionPackStore;
    }

    // Missing keys leave the store without an active job and with a queue limit of 0
    public void updateFromLoginPacket(JSONObject loginPacket) {
        collectionPackStore.setMultiOpenMaxQueueAmount(loginPacket.optInt(MAX_QUEUE_AMOUNT_KEY, 0));
        JSONArray jobs = loginPacket.optJSONArray(JOBS_KEY);
        // A missing or non-array jobs value becomes an empty array, so the store's update never
        // receives null.
        collectionPackStore.updateMultiOpenJobsFromJSONArray(jobs != null ? jobs : new JSONArray());
    }
}
