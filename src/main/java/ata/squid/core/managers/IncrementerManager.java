/*
 * Computes when a hook's next regeneration interval ends and refreshes that hook's inventory from
 * the server. Both methods share lastUpdateTimeMap. updateInventory stamps the current server time
 * for a hook whenever the server returns updated items. nextRegen counts whole intervals of the
 * hook's incrementer item from that stamp, so an inventory update restarts the interval count.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.incrementer.IncrementerItem;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.tech_tree.TechTree;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IncrementerManager extends BaseRemoteManager {
    private final TechTree techTree;

    /**
     * Maps a hook id to the server time of its last update. A hook gets its first entry either
     * from updateInventory or from the first nextRegen call, which seeds it with the current time.
     */
    private Map<Integer, Integer> lastUpdateTimeMap = new HashMap<Integer, Integer>();

    public IncrementerManager(Client client, TechTree techTree) {
        super(client);
        this.techTree = techTree;
    }

    // Returns the server time at which the current regen interval ends, counted in whole
    // intervals from the last update of this hook (0 if there is no incrementer item).
    public int nextRegen(int hookId, int unitId) {
        IncrementerItem item = techTree.getIncrementerItem(hookId, unitId);
        if(item != null) {
            int currentServerTime = SquidApplication.sharedApplication.getCurrentServerTime();
            Integer lastTime = lastUpdateTimeMap.get(hookId);
            if(lastTime == null) {
                lastTime = currentServerTime;
                lastUpdateTimeMap.put(hookId, currentServerTime);
            }
            int timeSinceLast = currentServerTime - lastTime;
            // Round up to the end of the interval currently running
            int nextInterval = timeSinceLast + item.interval - (timeSinceLast % item.interval);
            int nextTime = lastTime + nextInterval;
            return nextTime;
        }
        return 0;
    }

    public void updateInventory(final int hookId, RemoteClient.Callback<JSONObject> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("hook_id", hookId);
        client.performRemoteCall("game/incrementer/update_inventory/",
            bundle,
            new ChainCallback<JSONObject>(callback) {
                @Override
                public JSONObject chain(JSONObject jsonObject) throws JSONException, ModelException {
                    JSONObject userItemJsonObject = jsonObject.getJSONObject("updated_user_items");
                    for (Iterator<String> key = userItemJsonObject.keys(); key.hasNext();) {
                        JSONObject currentUserItemJsonObject = userItemJsonObject.getJSONObject(key.next());
                        Inventory inventory = SquidApplication.sharedApplication.accountStore.getInventory();
                        inventory.updateItem(currentUserItemJsonObject);
                    }
                    // Update the regen threshold, if anything was returned
                    if(userItemJsonObject.length() != 0) {
                        lastUpdateTimeMap.put(hookId, SquidApplication.sharedApplication.getCurrentServerTime());
                    }
                    return jsonObject;
                }
        });
    }
}
