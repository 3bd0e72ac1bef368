/*
 * Sends the id of the last notice the player viewed to the server, and builds polling connections
 * for notices whose results are handed to NewsStore. The constructor registers the manager with
 * its store. Poll, an inner class, takes the client from the manager. After each poll result, its
 * updateParameters returns a bundle holding the id of the last notice in that result under
 * "notices_last_id", or the bundle it was given when the result has no notices.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.squid.core.stores.NewsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsManager extends BaseRemoteManager {

    private final NewsStore store;

    public NewsManager(Client client, NewsStore store) {
        super(client);

        this.store = store;
        this.store.setNewsManager(this);
    }

    public Poll makePoll(int pingDelay) {
        return new Poll(pingDelay);
    }

    /**
     * Fire-and-forget: both success and failure are ignored, so a failed update is not retried or
     * reported.
     */
    public void sendLastNoticeViewedId(int lastId) {
        Bundle arguments = new Bundle();
        arguments.putInt("last_viewed_id", lastId);
        client.performRemoteCall("game/message/set_notices_last_viewed_id/", arguments, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) throws RemoteClient.FriendlyException {
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
            }
        });
    }

    // Handle polling
    public class Poll extends RatePollingConnection {

        public Poll(int pingDelay) {
            super(NewsManager.this.client, pingDelay, null, ATAApplication.WORKERS);
        }

        @Override
        protected Bundle updateParameters(Bundle arguments, JSONObject result) throws JSONException {
            JSONArray array = result.getJSONArray("notices");
            int count = array.length();

            // Diff the array of Notices
            if (count > 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("notices_last_id", array.getJSONObject(count - 1).getInt("id"));
                return bundle;
            } else if (arguments != null && arguments.containsKey("notices_last_id")) {
                return arguments;
            }

            return null;
        }

        @Override
        protected String getRemotePath() {
            return "game/poll/notices/";
        }

        @Override
        protected void onPollResult(JSONObject result) throws JSONException, RemoteClient.FriendlyException {
            // The whole poll result is passed to the store, which handles its content.
            store.updateFromPoll(result);
        }
    }
}
