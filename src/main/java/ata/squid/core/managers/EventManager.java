/*
 * Fetches event leaderboards and claims event rewards, parsing each reply into a single model
 * through ModelCallback. Freshness is tracked by the public fields lastUpdatedTime and
 * leaderboardMap, which nothing in this class writes. needToRefreshLeaderboard therefore depends
 * on callers to record the fetch time and store each leaderboard under its event id.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.util.Utility;
import ata.squid.core.models.hunt_event.HuntEventReward;
import ata.squid.core.models.leaderboard.EventLeaderboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventManager extends BaseRemoteManager {
    /**
     * A single timestamp shared by all events, compared with Utility.getLocalTime(); it stays 0
     * until a caller sets it.
     */
    public int lastUpdatedTime = 0;

    /** Map of event ID to leaderboard models */
    public Map<Integer, EventLeaderboard> leaderboardMap = new HashMap<Integer, EventLeaderboard>();

    public EventManager(Client client) {
        super(client);
    }

    public void collectRewards(int eventID, final RemoteClient.Callback<HuntEventReward> callback) {
        final Bundle bundle = new Bundle();
        bundle.putInt("event_id", eventID);
        client.performRemoteCall("game/event/claim_reward/", bundle,
                new ModelCallback<HuntEventReward>(callback, HuntEventReward.class));
    }

    public void getLeaderboard(int eventID, int leaderboardID, final RemoteClient.Callback<EventLeaderboard> callback) {
        final Bundle bundle = new Bundle();
        bundle.putInt("leaderboard_id", leaderboardID);
        bundle.putInt("event_id", eventID);
        client.performRemoteCall("game/event/get_leaderboard/",
                bundle, new ModelCallback<EventLeaderboard>(callback, EventLeaderboard.class));
    }

    /**
     * The list is copied into an ArrayList because Bundle.putIntegerArrayList takes that type.
     * Although several ids are sent, the reply is parsed into a single EventLeaderboard.
     */
    public void getLeaderboards(int eventID, List<Integer> leaderboardIDs, final RemoteClient.Callback<EventLeaderboard> callback) {
        final Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("leaderboard_ids", new ArrayList<Integer>(leaderboardIDs));
        bundle.putInt("event_id", eventID);
        client.performRemoteCall("game/event/get_leaderboards/", bundle,
                new ModelCallback<EventLeaderboard>(callback, EventLeaderboard.class));
    }

    /**
     * True when the shared timestamp is too old or this event has no cached leaderboard. For
     * example, with lastUpdatedTime 1000, a local time of 1061 gives 1060 < 1061, so it returns
     * true; at 1060 it returns false if the event is cached. A missing map entry forces true at
     * any time.
     */
    public boolean needToRefreshLeaderboard(int eventId) {
        if (lastUpdatedTime + 60 < Utility.getLocalTime() || !leaderboardMap.containsKey(eventId))
            return true;
        return false;
    }
}
