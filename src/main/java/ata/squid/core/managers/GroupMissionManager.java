/*
 * Builds request parameters and sends remote calls for group missions. Responses are parsed into
 * model objects by callback wrappers, and some wrappers also write to local account or guild state
 * before the caller's callback gets the result. Fight actions go through
 * GroupMissionFightResultCallback, which consumes the used items and then updates the stored
 * instance and target. Two static single-thread schedulers back the log poll and the instance
 * polls. Each make method shuts down the previous scheduler of its kind before creating a new one,
 * so every manager instance shares at most one live poll of each kind.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteClient.Callback;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMission;
import ata.squid.core.models.groupmission.GroupMissionBattleLog;
import ata.squid.core.models.groupmission.GroupMissionFightResult;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.groupmission.GroupMissionMemberStats;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.leaderboard.LeaderBoardGroupMission;
import ata.squid.core.stores.AccountStore;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMissionManager extends BaseRemoteManager {

    /**
     * Static, so every GroupMissionManager shares these workers. The make and kill methods below
     * replace or stop them.
     */
    private static ScheduledExecutorService logPollWorker;
    private static ScheduledExecutorService instancePollWorker;

    /**
     * Used for inventory consumption after fights and for storing targets fetched by the
     * two-argument instanceGetTarget.
     */
    private final AccountStore accountStore;

    public GroupMissionManager(Client client, AccountStore accountStore) {
        super(client);

        this.accountStore = accountStore;
    }

    public void instanceRequest(int groupType, int groupId, int groupMissionId, Callback<GuildProfile> cb) {
        Bundle params = new Bundle();
        params.putInt("group_type", groupType);
        params.putInt("group_id", groupId);
        params.putInt("group_mission_id", groupMissionId);

        // GuildProfile.GuildProfileCallback wraps the caller's callback, so the caller receives a
        // GuildProfile rather than the raw JSON.
        client.performRemoteCall("game/group/mission/instance/request/", params, new GuildProfile.GuildProfileCallback(cb));
    }

    /**
     * Thin wrapper: the client does the request and parses the list into instances of modelClass.
     */
    public <T extends Model> void getArrayList(Callback<ImmutableList<T>> cb, Class<T> modelClass, String path, Bundle params) {
        client.performListRemoteCall(path, params, cb, modelClass);
    }

    public <T extends Model> void getModel(Callback<T> cb, Class<T> modelClass, String path, Bundle params) {
        client.performModelRemoteCall(path, params, cb, modelClass);
    }

    /**
     * A non-static inner class, so chain can reach the enclosing manager's accountStore.
     */
    public class GroupMissionFightResultCallback extends ChainCallback<GroupMissionFightResult> {
        public GroupMissionFightResultCallback(Callback<GroupMissionFightResult> delegate) {
            super(delegate);
        }

        @Override
        public GroupMissionFightResult chain(JSONObject data) throws FriendlyException, JSONException {
            GroupMissionFightResult fightResult = Model.create(GroupMissionFightResult.class, data);
            // The inventory drops the used items before the instance is updated, so inventory
            // state reflects the fight even when the response carries no instance.
            accountStore.getInventory().useItems(fightResult.usedItemIdList);
            // Runs even when groupMissionInstance is null. Only the target update below is
            // guarded, because it needs the instance id.
            SquidApplication.sharedApplication.accountStore.updateGroupMissionInstance(fightResult.groupMissionInstance);

            if (fightResult.groupMissionInstance != null) {
                SquidApplication.sharedApplication.accountStore.updateGroupMissionTarget(fightResult.groupMissionInstance.id, fightResult.instanceTargetPacket);
            }

            return fightResult;
        }
    }

    public void instanceAction(String type, int instanceId, boolean grace, List<Integer> itemsUsed, Callback<GroupMissionFightResult> callback) {
        // The null transient and equipment lists are treated like empty lists and left out of the
        // request.
        instanceAction(type, instanceId, grace, itemsUsed, null, null, callback);
    }

    public void instanceAction(String type, int instanceId, boolean grace, List<Integer> itemsUsed, List<Integer> transientItems, List<Integer> equipmentItems, Callback<GroupMissionFightResult> callback) {

        Bundle params = new Bundle();
        params.putInt("instance_id", instanceId);
        params.putBoolean("graceful_no_effect", grace);
        // Stage and target are always sent as 1.
        params.putInt("stage", 1);
        params.putInt("target", 1);

        // Null or empty lists are omitted. Each list is copied into an ArrayList because
        // putIntegerArrayList takes an ArrayList.
        if (itemsUsed != null && itemsUsed.size() > 0) {
            params.putIntegerArrayList("item_id", new ArrayList<Integer>(itemsUsed));
        }

        if (transientItems != null && transientItems.size() > 0) {
            params.putIntegerArrayList("transient_item_id", new ArrayList<Integer>(transientItems));
        }

        if (equipmentItems != null && equipmentItems.size() > 0) {
            params.putIntegerArrayList("equipped_item_id", new ArrayList<Integer>(equipmentItems));
        }

        // type becomes a path segment with a trailing slash, so one method covers every instance
        // action endpoint.
        client.performRemoteCall("game/group/mission/instance/" + type + "/", params, new GroupMissionFightResultCallback(callback));
    }

    public void requestRecordById(int groupId, int groupMissionId, final Callback<Integer> cb) {
        Bundle params = new Bundle();
        params.putInt("group_mission_id", groupMissionId);
        // group_type is fixed at 1 here, unlike instanceRequest, which takes it as an argument.
        params.putInt("group_type", 1);
        params.putInt("group_id", groupId);

        client.performRemoteCall("game/group/mission/get_record", params, new ChainCallback<Integer>(cb) {
            @Override
            public Integer chain(JSONObject data) throws FriendlyException, JSONException {
                // The record comes back as a single integer under the key "int".
                return data.getInt("int");
            }
        });
    }

    /**
     * Reloads all of the user's mission instances into the shared account store; the caller gets
     * no result or error notification.
     */
    public void reloadGroupMissionInstances() {
        Bundle params = new Bundle();

        client.performRemoteCall("game/group/mission/get_user_group_mission_instances", params, new Callback<JSONObject>() {
            public void onSuccess(JSONObject response) throws FriendlyException {
                try {
                    SquidApplication.sharedApplication.accountStore.update(response);
                } catch (JSONException e) {
                    // Parse errors are rethrown as FriendlyException so the client's failure
                    // handling reports them.
                    throw new FriendlyException(e.getMessage());
                }
            }

            // Failures are ignored, so a failed reload leaves the account store unchanged.
            public void onFailure(RemoteClient.Failure failure) {
            }
        });
    }

    public void getHistory(int groupId, int groupMissionId, int limit, int offset, final Callback<ImmutableList<GroupMissionInstance>> cb) {
        // Fixes group type 1 and forwards the mission filter.
        getHistory(1, groupId, groupMissionId, limit, offset, cb);
    }

    public void getHistory(int groupId, int limit, int offset, final Callback<ImmutableList<GroupMissionInstance>> cb) {
        // Passes groupMissionId 0, which the full overload leaves out, so history for every
        // mission of the group is requested.
        getHistory(1, groupId, 0, limit, offset, cb);
    }

    public void getHistory(int groupType, int groupId, int groupMissionId, int limit, int offset, final Callback<ImmutableList<GroupMissionInstance>> cb) {
        Bundle bundle = new Bundle();
        bundle.putInt("group_type", groupType);
        bundle.putInt("group_id", groupId);

        // Zero or negative filter and paging values are left out of the request rather than sent.
        // For example, limit 20 with offset 0 sends only limit.
        if (groupMissionId > 0) {
            bundle.putInt("group_mission_id", groupMissionId);
        }

        if (limit > 0) {
            bundle.putInt("limit", limit);
        }

        if (offset > 0) {
            bundle.putInt("offset", offset);
        }

        getArrayList(cb, GroupMissionInstance.class, "game/group/mission/get_history/", bundle);
    }

    public void getMissionLeaderboards(int groupId, final Callback<ImmutableList<GroupMission>> cb) {
        Bundle params = new Bundle();
        params.putInt("group_id", groupId);

        getArrayList(cb, GroupMission.class, "game/group/mission/get_mission_leaderboards/", params);
    }

    /**
     * Polls the battle log endpoint on the given executor. Its parameters start as an empty
     * Bundle, so setInstanceId must be called before the requests carry an instance_id. Each page
     * of raw JSON is parsed into GroupMissionBattleLog models by ModelListCallback before it
     * reaches the caller.
     */
    public class LogPoll extends RatePollingConnection {

        /**
         * 0 means no instance has been set yet, so setInstanceId(0) on a fresh poll changes
         * nothing.
         */
        private int instanceId = 0;
        private final Callback<JSONObject> cb;

        public LogPoll(int rate, Callback<ImmutableList<GroupMissionBattleLog>> cb, ScheduledExecutorService executorService) {
            // rate is passed for both timing arguments of RatePollingConnection.
            super(GroupMissionManager.this.client, rate, rate, new Bundle(), executorService);
            this.cb = new BaseRemoteManager.ModelListCallback<GroupMissionBattleLog>(cb, GroupMissionBattleLog.class);
        }

        @Override
        protected String getRemotePath() {
            return "game/group/mission/instance/get_log/";
        }

        @Override
        protected Bundle updateParameters(Bundle previousParams, JSONObject data) throws JSONException {
            // Expects the entries under the key "array", with the last element taken as the
            // newest.
            JSONArray logEntries = data.getJSONArray("array");
            if (logEntries.length() > 0) {
                // continue polling from the newest log entry received
                JSONObject lastEntry = logEntries.getJSONObject(logEntries.length() - 1);
                // Builds a fresh Bundle instead of editing the previous one. For example, entries
                // with ids 10, 11 and 12 make the next request send instance_id and last_id=12.
                Bundle params = new Bundle();
                params.putInt("instance_id", this.instanceId);
                params.putInt("last_id", lastEntry.getInt("id"));

                return params;
            } else {
                // An empty page keeps the previous parameters, so the same last_id is requested
                // again on the next tick.
                return previousParams;
            }
        }

        @Override
        protected void onPollResult(JSONObject data) throws FriendlyException, JSONException {
            this.cb.onSuccess(data);
        }

        @Override
        protected void onPollFailure(RemoteClient.Failure failure) {
            this.cb.onFailure(failure);
        }

        /**
         * Switching to a different instance resets the parameters to instance_id alone, which
         * drops last_id so the log is read from the start for the new instance. Passing the
         * current id keeps the cursor.
         */
        public void setInstanceId(int instanceId) {
            if (instanceId != this.instanceId) {
                this.instanceId = instanceId;
                this.currentParams = new Bundle();
                this.currentParams.putInt("instance_id", instanceId);
            }
        }
    }

    public void getNewSeries(int groupType, Callback<ImmutableList<GroupMission.GroupMissionSeries>> cb) {
        Bundle params = new Bundle();
        params.putInt("group_type", groupType);
        // The flag is sent as the string "True", not as a boolean.
        params.putString("get_new_series", "True");

        getArrayList(cb, GroupMission.GroupMissionSeries.class, "game/group/mission/get_series/", params);
    }

    public void getSeries(int groupType, Callback<ImmutableList<GroupMission.GroupMissionSeries>> cb) {
        Bundle params = new Bundle();
        params.putInt("group_type", groupType);

        getArrayList(cb, GroupMission.GroupMissionSeries.class, "game/group/mission/get_series/", params);
    }

    public void getAllSeriesMissions(int groupType, int groupId, int groupMissionSeriesNumber, Callback<ImmutableList<GroupMission>> cb) {
        Bundle params = new Bundle();
        params.putInt("group_type", groupType);
        params.putInt("group_id", groupId);
        params.putInt("series", groupMissionSeriesNumber);
        // include_all_locked is the only difference from getSeriesMissions.
        params.putString("include_all_locked", "True");

        getArrayList(cb, GroupMission.class, "game/group/mission/get_series_missions/", params);
    }

    public void getSeriesMissions(int groupType, int groupId, int groupMissionSeriesNumber, Callback<ImmutableList<GroupMission>> cb) {
        Bundle params = new Bundle();
        params.putInt("group_type", groupType);
        params.putInt("group_id", groupId);
        params.putInt("series", groupMissionSeriesNumber);

        getArrayList(cb, GroupMission.class, "game/group/mission/get_series_missions/", params);
    }

    public void instanceGetMemberStats(int instanceId, final Callback<ImmutableList<GroupMissionMemberStats>> cb) {
        Bundle params = new Bundle();
        params.putInt("instance_id", instanceId);
        // detailed is always true. The list is read from "group_member_instance_stats_list" rather
        // than the default key.
        params.putBoolean("detailed", true);

        client.performRemoteCall("game/group/mission/instance/get_member_stats/", params, new ModelListCallback<GroupMissionMemberStats>(cb, "group_member_instance_stats_list", GroupMissionMemberStats.class));
    }

    public void instanceForfeit(int instanceId, final Callback<Void> cb) {
        Bundle params = new Bundle();
        params.putInt("instance_id", instanceId);

        // The localized server-error string is handed to BooleanCallback for reporting when the
        // call does not succeed.
        client.performRemoteCall("game/group/mission/instance/forfeit/", params, new BooleanCallback(cb, ActivityUtils.tr(R.string.error_server_error)));
    }

    public void instanceGetLog(int instanceId, int lastId, int limit, Callback<ImmutableList<GroupMissionBattleLog>> cb) {
        Bundle params = new Bundle();
        params.putInt("instance_id", instanceId);

        // As in getHistory, lastId and limit of 0 or less are left out of the request.
        if (lastId > 0) {
            params.putInt("last_id", lastId);
        }

        if (limit > 0) {
            params.putInt("limit", limit);
        }

        getArrayList(cb, GroupMissionBattleLog.class, "game/group/mission/instance/get_log/", params);
    }


    // Instance target retrieval
    public void instanceGetTarget(final int groupId, int instanceId, boolean includeInit, final Callback<GroupMissionTarget> cb) {
        // This overload caches the target on the guild profile; the overload without groupId
        // stores it in the account store instead.
        Bundle params = new Bundle();
        params.putInt("instance_id", instanceId);
        params.putInt("stage", 1);
        params.putInt("target", 1);
        params.putBoolean("include_initialization_info", includeInit);

        client.performRemoteCall("game/group/mission/instance/get_target/", params, new ModelCallback<GroupMissionTarget>(cb, GroupMissionTarget.class) {
            @Override
            public GroupMissionTarget chain(JSONObject data) throws ModelException {
                GroupMissionTarget target = super.chain(data);
                // The cached guild is only updated if its profile is already loaded; otherwise the
                // target is just returned to the caller.
                if (GuildProfile.isProfileLoaded(groupId)) {
                    GuildProfile guild = GuildProfile.getGuildById(groupId);
                    guild.updateGroupMissionTarget(target);
                }

                return target;
            }
        });
    }

    public void getLeaderboardGroupMissionRecords(int groupId, final Callback<ImmutableList<LeaderBoardGroupMission>> cb) {
        Bundle params = new Bundle();
        params.putInt("group_id", groupId);

        getArrayList(cb, LeaderBoardGroupMission.class, "game/group/mission/get_leaderboard_missions/", params);
    }


    public void instanceGetTarget(int instanceId, boolean includeInit, final Callback<GroupMissionTarget> cb) {
        Bundle params = new Bundle();
        params.putInt("instance_id", instanceId);
        params.putInt("stage", 1);
        params.putInt("target", 1);
        params.putBoolean("include_initialization_info", includeInit);

        client.performRemoteCall("game/group/mission/instance/get_target/", params, new ModelCallback<GroupMissionTarget>(cb, GroupMissionTarget.class) {
            @Override
            public GroupMissionTarget chain(JSONObject data) throws ModelException {
                GroupMissionTarget target = super.chain(data);
                // Stored under the requested instanceId, replacing whatever target the account
                // store held for that instance.
                accountStore.updateGroupMissionTarget(instanceId, target);

                return target;
            }
        });
    }

    public void getGroupMission(int groupId, final Callback<GroupMission> cb) {
        Bundle params = new Bundle();
        params.putInt("group_id", groupId);

        getModel(cb, GroupMission.class, "game/group/mission/get_mission/", params);
    }

    /**
     * shutdownNow stops any previous LogPoll's executor, interrupting running tasks, before a
     * fresh single-thread pool is created. So only the most recently made LogPoll can keep
     * polling.
     */
    public LogPoll makeLogPoll(int rate, Callback<ImmutableList<GroupMissionBattleLog>> cb) {
        if (logPollWorker != null) {
            logPollWorker.shutdownNow();
        }

        logPollWorker = Executors.newScheduledThreadPool(1);
        return new LogPoll(rate, cb, logPollWorker);
    }

    /**
     * The field stays set after shutdown; the next makeLogPoll replaces it.
     */
    public void killLogPoll() {
        if (logPollWorker != null && !logPollWorker.isShutdown()) {
            logPollWorker.shutdownNow();
        }
    }

    /**
     * The group and user instance polls share instancePollWorker, so making either one stops
     * whichever instance poll was running before.
     */
    public GroupInstancePoll makeGroupInstancePoll(int groupId, int instanceId, int stage, int target, int rate) {
        if (instancePollWorker != null) {
            instancePollWorker.shutdownNow();
        }

        instancePollWorker = Executors.newScheduledThreadPool(1);
        return new GroupInstancePoll(client, groupId, instanceId, stage, target, rate, instancePollWorker);
    }

    public MissionInstanceTargetPoll makeUserInstancePoll(int instanceId, int stage, int target, int rate) {
        if (instancePollWorker != null) {
            instancePollWorker.shutdownNow();
        }

        instancePollWorker = Executors.newScheduledThreadPool(1);
        return new MissionInstanceTargetPoll(client, instanceId, stage, target, rate, instancePollWorker);
    }

    /**
     * Stops whichever instance poll currently owns the shared worker.
     */
    public void killInstancePoll() {
        if (instancePollWorker != null && !instancePollWorker.isShutdown()) {
            instancePollWorker.shutdownNow();
        }
    }
}
