/*
 * Builds the regen poll, whose responses update the account store, record the last regen time and
 * clock drift, and set when the next poll runs. nextRegen uses the recorded time to estimate how
 * much of the current regen interval remains.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.PollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.stores.AccountStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RegenManager polls the server for regen updates and applies them to the account store.
 */
public class RegenManager extends BaseRemoteManager {

    private final AccountStore accountStore;
    /**
     * Server time of the last regen from the latest poll; 0 until the first response, and written
     * under the manager's lock.
     */
    private long lastRegen;


    public RegenManager(Client client, AccountStore accountStore) {
        super(client);
        this.accountStore = accountStore;
    }


    public PollingConnection makePoll() {
        // The regen interval is read once here for construction, while getNextPollingTime reads it
        // again on every response.
        return new PollingConnection(client, null, 2, accountStore.getRegenInterval()) {
            @Override
            protected long getNextPollingTime(JSONObject response) throws JSONException {
                long server_time = response.getLong("server_time");
                synchronized (RegenManager.this) {
                    lastRegen = response.getLong("last_regen");
                    // Example: interval 300, server_time 1000, last_regen 900 gives 100 elapsed
                    // and a next poll in 200; 350 elapsed gives -50, raised to 1.
                    long timeSinceRegen = (server_time - lastRegen);
                    // Local minus server time: local 1010 against server 1000 stores 10.
                    SquidApplication.sharedApplication.clockDrift = Utility.getLocalTime() - server_time;
                    // Next poll is due when the current regen interval runs out, at least 1 from now
                    return Math.max(accountStore.getRegenInterval() - timeSinceRegen, 1);
                }
            }

            @Override
            protected void onPollResult(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                accountStore.update(response);
            }

            @Override
            public String getRemotePath() {
                return "game/poll/regen/";
            }

            @Override
            protected Bundle updateParameters(Bundle prevParams, JSONObject response) throws JSONException {
                return null;
            }
        };
    }

    public long nextRegen() {
        // Elapsed time is clamped at 0 but the result is not, so with interval 300 and lastRegen
        // 900, server time 1100 gives 100 and 1300 gives -100.
        return accountStore.getRegenInterval() - Math.max(0,
                SquidApplication.sharedApplication.getCurrentServerTime() - lastRegen);
    }
}
