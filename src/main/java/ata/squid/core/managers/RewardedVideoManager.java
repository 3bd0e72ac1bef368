/*
 * Sends the steps of watching a rewarded video to the server: an eligibility check, then start,
 * skip and finish. Every request carries the placement name and the placement data serialized as a
 * JSON string. Start, skip and finish also carry the watch id, so the caller should pass the same
 * UUID through one watch. Nothing is cached here, the order of calls is not enforced, and each raw
 * JSON response goes straight to the caller's callback.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;

import java.util.UUID;

import org.json.JSONObject;

public class RewardedVideoManager extends BaseRemoteManager {

    public RewardedVideoManager(Client client) {
        super(client);
    }

    public void canWatch(String placementName, JSONObject placementData, RemoteClient.Callback<JSONObject> callback) {
        Bundle args = new Bundle();

        args.putString("placement_name", placementName);
        // placementData must not be null, since toString is called on it directly.
        args.putString("placement_data", placementData.toString());

        client.performRemoteCall("game/rewarded_video/can_watch/", args, callback);
    }

    public void startWatch(String placementName, JSONObject placementData, UUID watchId, RemoteClient.Callback<JSONObject> callback) {
        Bundle args = new Bundle();

        args.putString("placement_name", placementName);
        args.putString("placement_data", placementData.toString());
        // String.valueOf on a null UUID sends the text "null" instead of throwing.
        args.putString("watch_id", String.valueOf(watchId));

        client.performRemoteCall("game/rewarded_video/start_watch/", args, callback);
    }

    public void skipWatch(String placementName, JSONObject placementData, UUID watchId, RemoteClient.Callback<JSONObject> callback) {
        Bundle args = new Bundle();

        args.putString("placement_name", placementName);
        args.putString("placement_data", placementData.toString());
        args.putString("watch_id", String.valueOf(watchId));

        client.performRemoteCall("game/rewarded_video/skip_watch/", args, callback);
    }

    public void finishWatch(String placementName, JSONObject placementData, UUID watchId, RemoteClient.Callback<JSONObject> callback) {
        Bundle args = new Bundle();

        args.putString("placement_name", placementName);
        args.putString("placement_data", placementData.toString());
        args.putString("watch_id", String.valueOf(watchId));

        client.performRemoteCall("game/rewarded_video/finish_watch/", args, callback);
    }

    public void getGameState(RemoteClient.Callback<JSONObject> callback) {
        // This call sends no arguments.
        client.performRemoteCall("game/rewarded_video/get_game_state/", callback);
    }


}
