/*
 * Wraps the game server's quest endpoints and keeps the shared QuestData cache in step with their
 * responses. Each request method builds a Bundle of parameters and wraps the caller's callback in
 * a handler. The handler parses the JSON into quest models, writes them into questData (and, for
 * collections and questlink selections, into the player's inventory), then passes the result on.
 * Calls that change quest state (collecting, questlink selection, starting a questline) end by
 * re-requesting the active user quests so the cache follows the server. The constructor starts a
 * history fetch, and the Poll inner class repeatedly fetches task states into the same cache.
 */
package ata.squid.core.managers;

import android.os.Bundle;
import android.util.Log;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.InventoryUpdate;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.quest.CollectUserQuestResult;
import ata.squid.core.models.quest.QuestData;
import ata.squid.core.models.quest.Questline;
import ata.squid.core.models.quest.QuestlineDetails;
import ata.squid.core.models.quest.QuestlineDialogue;
import ata.squid.core.models.quest.UserQuest;
import ata.squid.core.models.quest.UserQuestHistory;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestManager extends BaseRemoteManager {
    /**
     * Shared cache that every response handler here writes into; set once by the constructor.
     */
    private final QuestData questData;
    public static final String TAG = QuestManager.class.getSimpleName();

    /**
     * Request keys used by more than one call; keys used only once are written inline.
     */
    private static final String PARAM_QUESTLINE_ID = "questline_id";
    private static final String PARAM_QUEST_ID = "quest_id";
    private static final String PARAM_USER_QUEST_ID = "user_quest_id";

    public QuestManager(Client client, QuestData questData) {
        super(client);
        this.questData = questData;

        // History is requested as soon as the manager is built; with a null callback, storing the
        // list in questData is the only effect.
        getUserQuestHistory(null);
    }

    /**
     * Passes no callback, so the task states only reach questData through updateQuestTasks.
     */
    public void checkQuestTaskStates() { getUserQuestTaskStates(null); }

    public void checkQuestlineRequirements() {
        // Works only on local data, with no remote call. The flag gathers results so
        // notifyActivities runs at most once per check: with three unmet questlines of which two
        // now pass requirementsMet, activities are notified once.
        boolean updateQuestlineDialogues = false;
        ArrayList<Questline> unmetQuestlines = questData.unmetQuestlines();

        if (!unmetQuestlines.isEmpty()) {
            for (Questline unmetQuestline : unmetQuestlines) {
                // If one of the unmet questlines now has its requirements met, the activities are notified
                if (unmetQuestline.requirementsMet()) {
                    updateQuestlineDialogues = true;
                }
            }
        }

        if (updateQuestlineDialogues) {
            questData.notifyActivities();
        }
    }

    /**
     * Typed collection call: ModelCallback parses the response into a CollectUserQuestResult, and
     * newCallback applies it locally before handing it to the caller. Ids go in with putInt here,
     * while the JSON variant below uses putLong.
     */
    public void collectUserQuest(int quest_id, final int user_quest_id, final RemoteClient.Callback<CollectUserQuestResult> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_QUEST_ID, quest_id);
        params.putInt(PARAM_USER_QUEST_ID, user_quest_id);

        // Inner Callback to update active quests
        RemoteClient.Callback<CollectUserQuestResult> newCallback = new RemoteClient.Callback<CollectUserQuestResult>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // Failures pass straight through; no local state is touched.
                callback.onFailure(failure);
            }

            @Override
            public void onSuccess(CollectUserQuestResult results) throws RemoteClient.FriendlyException {
                // Now add user quests from the task and update active quest manager
                questData.addUserQuests(results.userQuests);
                // Status is recomputed for each returned quest after the whole map has been added
                // to questData.
                for (Map.Entry<Integer,UserQuest> entry : results.userQuests.entrySet()) {
                    entry.getValue().updateStatus();
                }

                // Update inventory
                Inventory inventory = SquidApplication.sharedApplication.accountStore.getInventory();
                // Items are applied to the account store's inventory one at a time.
                for (PlayerItem userItem : results.userItems.values()) {
                    inventory.updateInventory(userItem);
                }

                // Refreshes active quests with no callback; this request is issued before the
                // caller's onSuccess runs.
                getActiveUserQuests(null);

                // The caller is told last, after quests and inventory are updated.
                callback.onSuccess(results);
            }
        };

        String path = "game/quest/collect_user_quest";
        ModelCallback<CollectUserQuestResult> responseHandler = new ModelCallback<>(newCallback, CollectUserQuestResult.class);
        client.performRemoteCall(path, params, responseHandler);
    }

    /**
     * JSON variant of collecting that fixes add_up_to_max to false.
     */
    public void collect_user_quest(int quest_id, final int user_quest_id, RemoteClient.Callback<JSONObject> callback) {
        collect_user_quest (quest_id, user_quest_id, false, callback);
    }

    public void getActiveQuestlines(RemoteClient.Callback<ImmutableMap<Integer, Questline>> callback) {
        getActiveQuestlines(86400, callback);
    }
    // Enumerates all quests available to a user and adds them to the local cache
    public void getActiveUserQuests(RemoteClient.Callback<ImmutableMap<Integer, UserQuest>> callback) {
        // The response is parsed as a map from integer key to UserQuest and handed to
        // updateActiveUserQuests before the caller sees it. The mutating calls here invoke this
        // with null just for that cache update.
        ChainCallback<ImmutableMap<Integer, UserQuest>> responseHandler = new ChainCallback<ImmutableMap<Integer, UserQuest>>(callback) {
            @Override
            public ImmutableMap<Integer, UserQuest> chain(JSONObject response)
                    throws RemoteClient.FriendlyException, JSONException {
                ImmutableMap<Integer, UserQuest> activeUserQuestMap = JSONObjects.buildImmutableMap(response,
                                                                    UserQuest.class);
                questData.updateActiveUserQuests (activeUserQuestMap);
                return activeUserQuestMap;
            }
        };

        client.performRemoteCall("game/quest/get_active_user_quests", responseHandler);
    }

    public void getUserQuestHistory(RemoteClient.Callback<ImmutableList<UserQuestHistory>> callback) {
        // Subclassing ModelListCallback keeps its list parsing (super.chain) and adds storing the
        // list in questData.
        ModelListCallback<UserQuestHistory> responseHandler = new ModelListCallback<UserQuestHistory>(
                callback, UserQuestHistory.class) {
            @Override
            public ImmutableList<UserQuestHistory> chain(JSONObject response) throws JSONException, ModelException {
                ImmutableList<UserQuestHistory> userQuestHistoryList = super.chain(response);
                questData.updateUserQuestHistory(userQuestHistoryList);
                return userQuestHistoryList;
            }
        };
        client.performRemoteCall("game/quest/get_user_quest_history", responseHandler);
    }

    public void getUserQuestTaskStates(RemoteClient.Callback<ImmutableMap<Integer, Long>> callback) {
        Bundle params = new Bundle();
        // Same endpoint and parsing as Poll.onPollResult; the parameter Bundle is sent empty.
        ChainCallback responseHandler = new ChainCallback<ImmutableMap<Integer, Long>>(callback) {
            @Override
            public ImmutableMap<Integer, Long> chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                // Each value is read as a Long, keyed by integer id.
                ImmutableMap<Integer, Long> tasksMap = JSONObjects.buildImmutableMap(response, Long.class);
                questData.updateQuestTasks(tasksMap);

                return tasksMap;
            }
        };
        client.performRemoteCall("game/quest/get_user_quest_task_states/", params, responseHandler);
    }


    public void getUserQuestsHistory(RemoteClient.Callback<ImmutableList<UserQuestHistory>> callback) {
        // Same endpoint as getUserQuestHistory, but the list only goes to the caller and questData
        // is left unchanged.
        ModelListCallback<UserQuestHistory> responseHandler = new ModelListCallback<UserQuestHistory>(
                                                                      callback, UserQuestHistory.class);
        client.performRemoteCall("game/quest/get_user_quest_history", responseHandler);
    }

    public Poll makePoll(int pingInterval){
        // Poll is an inner class, so each instance uses this manager's client and questData.
        return new Poll(pingInterval);
    }

    /**
     * Sends the chosen questlink for a user quest, with the int ids widened into Long parameters.
     * The handler needs both user_quests and user_items in the response and returns the raw
     * response to the caller.
     */
    public void make_questlink_selection(int questlink_id, final int user_quest_id, boolean add_up_to_max,
                                                   RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putLong(PARAM_USER_QUEST_ID, user_quest_id);
        params.putLong("questlink_id", questlink_id);
        params.putBoolean("add_up_to_max", add_up_to_max);

        ChainCallback<JSONObject> responseHandler = new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                // Update user quests
                ImmutableMap<Integer, UserQuest> activeUserQuestMap = JSONObjects.buildImmutableMap(
                                                                      response.getJSONObject("user_quests"), UserQuest.class);
                questData.addUserQuests(activeUserQuestMap);
                // Each quest's status is recomputed after all of them are in questData.
                for (Map.Entry<Integer,UserQuest> entry: activeUserQuestMap.entrySet()) {
                    entry.getValue().updateStatus();
                }

                // The key must exist and be non-null to change nextUserQuestId: a response with
                // next_user_quest_id null keeps the previous value, while 42 sets it to 42.
                if (response.has("next_user_quest_id") && !response.isNull("next_user_quest_id")) {
                    questData.nextUserQuestId = response.getInt("next_user_quest_id");
                }

                // Update items
                JSONObject userItems = response.getJSONObject("user_items");
                // rewardItems is replaced, not merged, so it holds only this response's items,
                // which then reach the inventory as one InventoryUpdate.
                questData.rewardItems = JSONObjects.buildImmutableMap(userItems, PlayerItem.class);
                InventoryUpdate invUpdate = new InventoryUpdate();
                invUpdate.userItemUpdates = ImmutableList.copyOf(questData.rewardItems.values());
                SquidApplication.sharedApplication.accountStore.getInventory().updateInventory(invUpdate);

                getActiveUserQuests(null);

                return response;
            }
        };

        String path = "game/quest/make_questlink_selection";
        client.performRemoteCall(path, params, responseHandler);
    }

    // Starts the specified questline and adds the returned user quests
    public void startQuestline(int questlineId, final RemoteClient.Callback<QuestlineDetails> original) {
        Bundle params = new Bundle();
        params.putLong(PARAM_QUESTLINE_ID, questlineId);

        // Wraps the caller's callback so quests from the parsed QuestlineDetails are cached and
        // active quests refreshed before the caller's onSuccess; failures pass through unchanged.
        RemoteClient.Callback<QuestlineDetails> newCallback = new RemoteClient.Callback<QuestlineDetails>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                original.onFailure(failure);
            }

            @Override
            public void onSuccess(QuestlineDetails result) throws RemoteClient.FriendlyException {
                questData.addUserQuests(result.idToQuestMap);
                getActiveUserQuests(null);

                original.onSuccess(result);
            }
        };

        ModelCallback<QuestlineDetails> responseHandler = new ModelCallback<QuestlineDetails>(newCallback, QuestlineDetails.class);
        client.performRemoteCall("game/quest/start_questline", params, responseHandler);
    }

    /**
     * Starts a questline through the same endpoint as startQuestline but parses the raw JSON
     * itself: it reads questline_dialogue and user_quests, caches the quests, and picks one quest
     * to present first together with the dialogues.
     */
    public void startQuestline2(int questlineId, RemoteClient.Callback<UserQuest> original) {
        Bundle params = new Bundle();
        params.putLong(PARAM_QUESTLINE_ID, questlineId);

        ChainCallback responseHandler = new ChainCallback<UserQuest>(original) {
            @Override
            public UserQuest chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                // Stays null when no returned quest is loadable; that null is then cached with the
                // dialogues and returned.
                UserQuest userQuest = null;
                try {
                    ImmutableList<QuestlineDialogue> questlineDialogues = JSONObjects.buildImmutableList(
                            response.getJSONArray("questline_dialogue"), QuestlineDialogue.class);
                    ImmutableMap<Integer, UserQuest> activeUserQuestMap = JSONObjects.buildImmutableMap(
                                                                           response.getJSONObject("user_quests"), UserQuest.class);

                    //Process the user quests
                    questData.addUserQuests(activeUserQuestMap);

                    // Get the loadable quest with the lowest sort_rank. This will be the quest that will presented first
                    int minSortRank = Integer.MAX_VALUE;
                    // Example: loadable quests with sort_rank 5 and 2 and a non-loadable one with
                    // 1 select the rank 2 quest. The strict comparison keeps the first of equal
                    // ranks in map order, and a quest ranked Integer.MAX_VALUE is never picked.
                    for (UserQuest uq : activeUserQuestMap.values()) {
                        if (uq.loadable() && uq.getQuest().sort_rank < minSortRank) {
                            minSortRank = uq.getQuest().sort_rank;
                            userQuest = uq;
                        }
                    }

                    //Process the dialogues
                    questData.cacheAvailableUserQuestAndDialogues(userQuest, questlineDialogues);
                    // The refresh is only requested when all parsing above succeeded.
                    getActiveUserQuests(null);
                } catch (Exception e) {
                    // Any exception, a missing key included, is logged at verbose level and chain
                    // returns null instead of throwing.
                    Log.v(TAG, e.getLocalizedMessage());
                    return null;
                }
                return userQuest;
            }
        };
        client.performRemoteCall("game/quest/start_questline", params, responseHandler);
    }


    /**
     * Same flow as make_questlink_selection against the collect endpoint, but the returned quests
     * are added without recomputing their status.
     */
    public void collect_user_quest(int quest_id, final int user_quest_id, boolean add_up_to_max,
                                   RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putLong(PARAM_QUEST_ID, quest_id);
        params.putLong(PARAM_USER_QUEST_ID, user_quest_id);
        params.putBoolean("add_up_to_max", add_up_to_max);

        ChainCallback<JSONObject> responseHandler = new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                // Update user quests
                ImmutableMap<Integer, UserQuest> activeUserQuestMap = JSONObjects.buildImmutableMap(
                                                                      response.getJSONObject("user_quests"), UserQuest.class);
                questData.addUserQuests(activeUserQuestMap);

                if (response.has("next_user_quest_id") && !response.isNull("next_user_quest_id")) {
                    questData.nextUserQuestId = response.getInt("next_user_quest_id");
                }
                // Update items
                JSONObject userItems = response.getJSONObject("user_items");
                questData.rewardItems = JSONObjects.buildImmutableMap(userItems, PlayerItem.class);
                InventoryUpdate invUpdate = new InventoryUpdate();
                invUpdate.userItemUpdates = ImmutableList.copyOf(questData.rewardItems.values());
                SquidApplication.sharedApplication.accountStore.getInventory().updateInventory(invUpdate);
                getActiveUserQuests (null);
                return response;
            }
        };

        String path = "game/quest/collect_user_quest";
        client.performRemoteCall(path, params, responseHandler);
    }

    /**
     * Fetches questlines for the given look_ahead, stores them through updateQuestlines and
     * returns the same map.
     */
    public void getActiveQuestlines(int look_ahead, RemoteClient.Callback<ImmutableMap<Integer, Questline>> callback) {
        Bundle params = new Bundle();
        params.putLong("look_ahead", look_ahead);

        ChainCallback<ImmutableMap<Integer, Questline>> chainCallback = new ChainCallback<ImmutableMap<Integer, Questline>>(callback) {
            @Override
            public ImmutableMap<Integer, Questline> chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                ImmutableMap<Integer, Questline> questlineMap = JSONObjects.buildImmutableMap(response, Questline.class);
                questData.updateQuestlines(questlineMap);
                return questlineMap;
            }
        };

        client.performRemoteCall("game/quest/get_active_questlines", params, chainCallback);
    }


    /**
     * Polls task states through the rate-polling base class and writes each result into questData,
     * as getUserQuestTaskStates does for a single request.
     */
    public class Poll extends RatePollingConnection {

        public Poll(int pingInterval) {
            super(client, pingInterval, null, ATAApplication.WORKERS);
        }

        @Override
        protected void onPollResult(JSONObject response) throws JSONException, RemoteClient.FriendlyException {
            ImmutableMap<Integer,Long> tasksMap = JSONObjects.buildImmutableMap(response, Long.class);
            questData.updateQuestTasks(tasksMap);
        }

        @Override
        protected String getRemotePath() {
            return "game/quest/get_user_quest_task_states/";
        }

        @Override
        protected Bundle updateParameters(Bundle prevParams, JSONObject response) throws JSONException {
            return null;
        }
    }
}
