/*
 * Wraps the competition server calls. The poll built by makePoll and getCompetitionGameState both
 * pass their response through updateCompetitionState, which hands the instances and progresses
 * objects to CompetitionStore. The poll rebuilds its parameters from the store, so each request
 * carries the store's latest instance update date. collectRewards applies its response to
 * AccountStore before returning the granted rewards, while the score and leaderboard calls only
 * parse their replies. Stores are updated inside chain, before the chained value is returned for
 * the caller's callback.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.PollingConnection;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.squid.core.models.competition.CompetitionLeaderboard;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.CompetitionStore;

import com.google.common.collect.ImmutableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Competition calls. The poll and the game state both carry competition_instances and
 * competition_progresses, which go to the competition store as the login's competition_state does.
 */
public class CompetitionManager extends BaseRemoteManager {

    /**
     * Receives the account changes carried by collectRewards responses.
     */
    private final AccountStore accountStore;
    /**
     * Fed by the poll and the game-state call, and read for the date the poll sends.
     */
    private final CompetitionStore competitionStore;
    private final TechTree techTree;

    public CompetitionManager(Client client, AccountStore accountStore, CompetitionStore competitionStore, TechTree techTree) {
        super(client);
        this.accountStore = accountStore;
        this.competitionStore = competitionStore;
        this.techTree = techTree;
    }

    /**
     * optJSONObject gives null for a missing key, so either store method may receive null when a
     * response lacks that part.
     */
    private void updateCompetitionState(JSONObject state) throws RemoteClient.FriendlyException, JSONException {
        competitionStore.onCompetitionInstancesUpdate(state.optJSONObject("competition_instances"));
        competitionStore.onCompetitionProgressesUpdate(state.optJSONObject("competition_progresses"));
    }

    // Bundle asking only for instances changed after the newest one held
    private Bundle lastUpdatedParameters() {
        Bundle bundle = new Bundle();
        // Read from the store each time a bundle is built, so a bundle made after an update
        // carries whatever date that update left in the store.
        bundle.putInt("last_instance_updated_date", competitionStore.lastInstanceUpdatedDate);
        return bundle;
    }

    public PollingConnection makePoll(int pingRate) {
        // The first poll starts from the date the store holds when makePoll is called.
        return new RatePollingConnection(client, pingRate, lastUpdatedParameters(), ATAApplication.WORKERS) {
            @Override
            protected String getRemotePath() {
                return "game/poll/competitions/";
            }

            @Override
            protected Bundle updateParameters(Bundle previous, JSONObject result) {
                // Ignores the previous bundle and the result and rebuilds from the store, so the
                // next date depends on what the store holds when this runs.
                return lastUpdatedParameters();
            }

            @Override
            protected void onPollResult(JSONObject result) throws JSONException, RemoteClient.FriendlyException {
                // Poll results go through the same store update as the full game state.
                updateCompetitionState(result);
            }
        };
    }

    public void getCompetitionGameState(RemoteClient.Callback<JSONObject> callback) {
        client.performRemoteCall("game/competition/get_game_state/", new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
                // The stores are updated before the raw response is returned, so the caller's
                // callback sees them already current.
                updateCompetitionState(result);
                return result;
            }
        });
    }

    /**
     * Collects one level's rewards; with skipOverflow the server drops rewards that don't fit the
     * inventory. The response updates the account and lists the rewards given under "rewards".
     */
    public void collectRewards(int instanceId, int participantId, Integer level, boolean skipOverflow,
                               RemoteClient.Callback<JSONArray> callback) {
        Bundle args = new Bundle();
        args.putInt("competition_instance_id", instanceId);
        args.putInt("participant_id", participantId);
        // A null level leaves the argument out of the request entirely rather than sending a
        // value.
        if (level != null) {
            args.putInt("level", level);
        }
        // skip_overflow is always sent, as true or false.
        args.putBoolean("skip_overflow", skipOverflow);
        client.performRemoteCall("game/competition/collect_rewards/", args, new ChainCallback<JSONArray>(callback) {
            @Override
            public JSONArray chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
                // The whole response goes to AccountStore first; getJSONArray then throws
                // JSONException if rewards is absent, after the account update has already been
                // applied.
                accountStore.update(result);
                return result.getJSONArray("rewards");
            }
        });
    }

    // Points per score type name, e.g. {"fights_won": 120}
    public void getCompetitionParticipantScoreTypePoints(int participantId, int instanceId,
                                                         RemoteClient.Callback<ImmutableMap<String, Integer>> callback) {
        Bundle args = new Bundle();
        args.putInt("participant_id", participantId);
        args.putInt("competition_instance_id", instanceId);
        client.performRemoteCall("game/competition/get_participant_score_type_points/", args, new ChainCallback<ImmutableMap<String, Integer>>(callback) {
            @Override
            public ImmutableMap<String, Integer> chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
                // Keys are read as strings and values as integers; a missing score_type_points
                // object throws JSONException here.
                return JSONObjects.buildImmutableMap(result.getJSONObject("score_type_points"), null, String.class, Integer.class);
            }
        });
    }

    /**
     * The reply is parsed straight into a CompetitionLeaderboard model by the client; no store is
     * updated, unlike the game-state and collect calls.
     */
    public void getLeaderboard(int instanceId, int classId, int divisionId, int offset,
                               RemoteClient.Callback<CompetitionLeaderboard> callback) {
        Bundle args = new Bundle();
        args.putInt("competition_instance_id", instanceId);
        args.putInt("class_id", classId);
        args.putInt("division_id", divisionId);
        args.putInt("offset", offset);
        client.performModelRemoteCall("game/competition/get_leaderboard/", args, callback, CompetitionLeaderboard.class);
    }
}
