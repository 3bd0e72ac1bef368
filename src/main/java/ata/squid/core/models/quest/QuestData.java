/*
 * Caches quest state for the client. Questline and quest definitions and the player's user quests
 * live in static maps shared by every instance, while history, cached dialogues and notification
 * lists live on the instance. Login data enters through updateWithLoginPackAndTechTree, which
 * replaces the questlines, merges static questlines and then replaces the user quests. Later task
 * progress arrives through the "user_tasks" response hook into updateQuestTasks, which notifies
 * observers when something changed. availableQuestlines and unmetQuestlines return empty lists
 * until both questlines and active user quests are loaded. getBadgeCounter and the showable-quest
 * methods refresh each user quest's status as a side effect.
 */
package ata.squid.core.models.quest;

import ata.core.clients.ResponseHooks;
import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central data holder for all things quests.
 * <p>
 * This data holder save all quest-related data that needs caching behavior.
 */
public class QuestData extends Observable implements ResponseHooks.Hook {
    public static final String TAG = QuestData.class.getSimpleName();

    /**
     * Holds user quests whose loadable() was true when stored; the rest go to invalidUserQuestMap,
     * and updateActiveUserQuests clears and refills the two maps together.
     */
    private static Map<Integer, UserQuest> userQuestMap = new HashMap<>();
    public static Map<Integer, Questline> questlineMap = new HashMap<>();
    public static Map<Integer,UserQuest> invalidUserQuestMap = new HashMap<>();
    /**
     * Flattened index of every quest in every cached questline, keyed by quest id and rebuilt
     * whenever questlineMap is.
     */
    public static Map<Integer, Quest> questMap = new HashMap<>();
    public static int ACHIEVEMENT_ID = 38;
    public static int ACHIVEMENT_LEVEL = 2;

    // for cacheing dialogues
    public UserQuest availableUserQuest;
    /**
     * Set together with availableUserQuest by cacheAvailableUserQuestAndDialogues;
     * dialoguesAvailable treats any non-null value as cached.
     */
    public List<QuestlineDialogue> availableDialogues;

    // for reward
    public Map<Integer, PlayerItem> rewardItems;

    private final List<UserQuestHistory> userQuestHistory = new ArrayList<>();

    private boolean questsLocked = false;
    private boolean achievementLevelMet = false;

    private boolean activeUserQuestsLoaded = false;
    private boolean questlinesLoaded = false;
    private boolean userQuestHistoryLoaded = false;
    /**
     * Set together with questlinesLoaded by updateQuestlines; addStaticQuestlines sets neither
     * flag.
     */
    private boolean questLoaded = false;

    public int nextUserQuestId = -1;

    // for in progress notification
    public List<Integer> completedUserQuestIds = new ArrayList<>();
    /**
     * updateQuestTasks only appends to these two lists; no method of QuestData empties them.
     */
    public List<UserQuestTask> inProgressNotificationUserQuestTasks = new ArrayList<>();

    /**
     * Builds a new list on each call, valid user quests first and then invalid ones, so callers
     * can change the list without touching either map.
     */
    public static List<UserQuest> getAllUserQuests() {
        List<UserQuest> allValidUserQuest = new ArrayList<>(userQuestMap.values());
        allValidUserQuest.addAll(invalidUserQuestMap.values());
        return allValidUserQuest;
    }

    public static UserQuest getUserQuest(int userQuestId) {
        if (userQuestMap.containsKey(userQuestId)) {
            return userQuestMap.get(userQuestId);
        } else {
            return null;
        }
    }

    /**
     * Returns the live static map rather than a copy, so a caller's changes alter the cache.
     */
    public static Map<Integer, UserQuest> getUserQuestMap() {
        return userQuestMap;
    }

    /**
     * Linear scan over valid user quests only; if several share a quest id, whichever the HashMap
     * yields first is returned.
     */
    public static UserQuest getUserQuestWithQuestId(int questId) {
        for (UserQuest userQuest : userQuestMap.values()) {
            if (userQuest.quest_id == questId) {
                return userQuest;
            }
        }
        return null;
    }

    /**
     * Compares the argument with the id of each task in every valid user quest and returns the
     * owning user quest, or null if none matches.
     */
    public static UserQuest getUserQuestWithQuestTaskId(int questTaskId) {
        for (UserQuest userQuest : userQuestMap.values()) {
            for (UserQuestTask userQuestTask : userQuest.userQuestTasks.values()) {
                if (userQuestTask.id == questTaskId) {
                    return userQuest;
                }
            }
        }
        return null;
    }

    /**
     * Constructor.
     */
    public QuestData() {
    }

    /**
     * Merges without clearing, so a questline or quest whose id is already cached replaces the old
     * entry, and the loaded flags stay unchanged. updateWithLoginPackAndTechTree calls this after
     * updateQuestlines so that method's clear does not drop these entries.
     */
    public synchronized void addStaticQuestlines(ImmutableMap<Integer, Questline> questlineMap) {
        for (Questline questline : questlineMap.values()) {
            QuestData.questlineMap.put(questline.id, questline);
            // add quests into questMap
            Map<Integer, Quest> qs = questline.quests;
            for (Quest quest: qs.values()) {
                QuestData.questMap.put(quest.id, quest);
            }
        }
    }

    /**
     * Merges rather than replaces: existing entries stay, matching ids are overwritten, and each
     * quest is routed by loadable() to the valid or invalid map. Unlike updateActiveUserQuests, it
     * does not set activeUserQuestsLoaded.
     */
    public synchronized void addUserQuests (Map<Integer, UserQuest> UserQuestMap) {
        for (Integer id : UserQuestMap.keySet()) {
            UserQuest userQuest = UserQuestMap.get(id);
            if (userQuest.loadable()) {
                QuestData.userQuestMap.put(id, userQuest);
            } else {
                QuestData.invalidUserQuestMap.put(id, userQuest);
            }
        }
    }

    /**
     * Get a list of players available questlines from cached questline map.
     * Assume access to active quest is protect by synchronization.
     *
     * @return a list of questlines
     */
    public List<Questline> availableQuestlines() {
        // Both caches are needed because a questline counts as active only through a user quest
        // that points to it.
        if (isQuestlinesLoaded() && isActiveUserQuestsLoaded()) {
            final Set<Integer> activeQuestlines = new HashSet<Integer>();
            for (UserQuest uq : userQuestMap.values()) {
                Questline questline = questlineMap.get(uq.questlineId);
                Integer questlineCurrentIteration = questline.currentIterationNumber();
                // A user quest marks its questline active only when its iteration equals the
                // questline's current one. For example, a user quest at iteration 2 blocks a
                // questline now on iteration 2 but not one now on iteration 3. A null current
                // iteration never blocks.
                if (questlineCurrentIteration != null && uq.iteration == questlineCurrentIteration) {
                    activeQuestlines.add(uq.questlineId);
                }
            }

            // Keeps questlines that are not active and whose requirement predicate evaluates true;
            // unmetQuestlines applies the same test with the requirement check inverted.
            Predicate<Questline> predicate = new Predicate<Questline>() {
                @Override
                public boolean apply(Questline questline) {
                    return questline != null
                            && !activeQuestlines.contains(questline.id)
                            && questline.requirementsMet();
                }
            };
            // keep questlines without an active user quest
            return new ArrayList<Questline>(Collections2.filter(
                    questlineMap.values(), predicate));
        } else {
            // Collections.emptyList is immutable, unlike the fresh ArrayList returned on the
            // loaded path.
            return Collections.emptyList();
        }
    }


    public void cacheAvailableUserQuestAndDialogues(UserQuest userQuest, List<QuestlineDialogue> dialogues) {
        availableDialogues = dialogues;
        availableUserQuest = userQuest;
    }

    /**
     * Boolean check if available dialogues are cached
     * @return
     */
    public boolean dialoguesAvailable() {
        return availableDialogues != null;
    }

    /**
     * Count of available Questlines the player can currently go on
     *
     * @return
     */
    public int getAvailableQuestlineCount() {
        // Recomputes the full active-questline filter on every call.
        return availableQuestlines().size();
    }

    /**
     * Notification bubble counter.
     * <p>
     * Notification number computed by summation of all user quests in status 2 or 3.
     *
     * @return bubble counter, 0 if no bubble wanted.
     */
    public int getBadgeCounter() {
        int completeCount = 0;

        for (UserQuest userQuest : userQuestMap.values()) {

            // updateStatus runs before status is read, so the count reflects current task progress
            // and the refreshed status stays stored on each user quest.
            userQuest.updateStatus();
            int status = userQuest.status;
            if (status == 3 || status == 2) {
                completeCount++;
            }
        }

        return completeCount;
    }

    /**
     * @return get the lowest count down
     */
    public long getLowestCountdown() {
        // Starts at Integer.MAX_VALUE so that any user quest lowers it; with no user quests the
        // result is that value times 1000.
        long lowestCountdown = Integer.MAX_VALUE;
        long currentTime = SquidApplication.sharedApplication.getCurrentServerTime();
        for (UserQuest uq : userQuestMap.values()) {
            long countDown = uq.getUserQuestEndTime() - currentTime;
            if (lowestCountdown > countDown) {
                lowestCountdown = countDown;
            }
        }
        // Countdowns of quests that have already ended clamp to zero. For example, an end time of
        // 1060 and a server time of 1000 give 60, which is returned as 60000.
        return Math.max(lowestCountdown, 0) * 1000;
    }

    public Questline getQuestline(int id) {
        return questlineMap.get(id);
    }

    public Integer getQuestlineIdToStart() {
        List<Questline> availableQuestlines = availableQuestlines();
        // Sorts by ascending sort_rank, so the smallest rank is picked; availableQuestlines hands
        // back a fresh list, so sorting it leaves the cache untouched.
        Collections.sort(availableQuestlines, new Comparator<Questline>(){
            public int compare(Questline s1, Questline s2) {
                return s1.sort_rank - s2.sort_rank;
            }
        });
        if (!availableQuestlines.isEmpty()) {
            Questline questline = availableQuestlines.get(0);
            return questline.id;
        }
        // Null when nothing is available or the caches are not yet loaded.
        return null;
    }

    /**
     * Collects quest ids, not user quest ids, of in-progress user quests; the TreeSet removes
     * duplicates and keeps the ids in ascending order.
     */
    public TreeSet<Integer> getShowableInProgressUserQuestIDs() {
        TreeSet<Integer> showableInProgressUserQuestIDs = new TreeSet<>();
        List<UserQuest> allUserQuests = new ArrayList<>(userQuestMap.values());
        for (UserQuest userQuest : allUserQuests) {
            if (!userQuest.loadable()) {
                continue;
            }
            userQuest.updateStatus();
            // Loadability is rechecked after updateStatus, the same way getShowableUserQuests does
            // it.
            if (!userQuest.loadable()) {
                continue;
            }
            // status 1: in progress
            if (userQuest.status == 1) {
                showableInProgressUserQuestIDs.add(userQuest.quest_id);
            }
        }
        return showableInProgressUserQuestIDs;
    }

    /**
     * Show user quests to user.
     *
     * @return userQuests to show to the user
     */
    public List<UserQuest> getShowableUserQuests() {
        // copy the original list
        List<UserQuest> allUserQuests = new ArrayList<>(userQuestMap.values());
        List<UserQuest> showableUserQuests = new ArrayList<>();

        for (UserQuest userQuest : allUserQuests) {
            // get rid of the invalid UserQuest
            if (!userQuest.loadable()) {
                continue;
            }
            // update status each time when the list is generated
            userQuest.updateStatus();
            // after UserQuest status updated, there is a chance that the userQuest is no longer active, lets remove them
            if (userQuest.loadable() && userQuest.status != 4) {
                // Only status 4 is dropped here, so statuses 2 and 3, which getBadgeCounter
                // counts, stay in the list.
                showableUserQuests.add(userQuest);
            }
        }

        //sort the quest with questline sort rank
        Collections.sort(showableUserQuests, new Comparator<UserQuest>() {
            @Override
            public int compare(UserQuest a, UserQuest b) {
                // Orders by the owning questline's sort_rank, ascending; Collections.sort is
                // stable, so quests with equal ranks keep their HashMap iteration order.
                return a.getQuestline().sort_rank - b.getQuestline().sort_rank;
            }
        });

        return showableUserQuests;
    }

    public List<UserQuestHistory> getUserQuestHistory() {
        // Returns the live list that updateUserQuestHistory clears and refills.
        return userQuestHistory;
    }

    public boolean hasQuestlineToStart() {
        return ! availableQuestlines().isEmpty();
    }

    public boolean isActiveUserQuestsLoaded() {
        return activeUserQuestsLoaded;
    }

    public boolean isQuestlinesLoaded() {
        return questlinesLoaded;
    }

    public boolean isQuestsLoaded() {
        return questLoaded;
    }

    public boolean isUserQuestHistoryLoaded() {
        return userQuestHistoryLoaded;
    }

    /**
     * setChanged must come first, because Observable.notifyObservers does nothing unless the
     * changed flag is set.
     */
    public void notifyActivities() {
        setChanged();
        notifyObservers();
    }

    public void registerHooks() {
        // Registers this instance with ResponseHooks under the "user_tasks" key;
        // responseHookTriggered reads that JSON as a map from task id to progress.
        ResponseHooks.register("user_tasks", this);
    }

    @Override
    public void responseHookTriggered(JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }
        try {
            // Builds a map from task id to Long progress and hands it to updateQuestTasks; a
            // ModelException from parsing is rethrown as JSONException, so callers see a single
            // exception type.
            ImmutableMap<Integer, Long> result = JSONObjects.buildImmutableMap(json, Long.class);
            updateQuestTasks(result);
        } catch (ModelException e) {
            throw new JSONException(e.getMessage());
        }
    }

    @Override
    public String friendlyName() {
        return "questData";
    }

    /**
     * Mirrors availableQuestlines but keeps inactive questlines whose requirements are not met,
     * including those whose predicate threw. Before loading it returns a mutable empty list.
     */
    public ArrayList<Questline> unmetQuestlines() {
        if (isQuestlinesLoaded() && isActiveUserQuestsLoaded()) {
            final Set<Integer> activeQuestlines = new HashSet<Integer>();
            for (UserQuest uq : userQuestMap.values()) {
                Questline questline = questlineMap.get(uq.questlineId);
                Integer questlineCurrentIteration = questline.currentIterationNumber();
                if (questlineCurrentIteration != null && uq.iteration == questlineCurrentIteration) {
                    activeQuestlines.add(uq.questlineId);
                }
            }

            Predicate<Questline> predicate = new Predicate<Questline>() {
                @Override
                public boolean apply(Questline questline) {
                    return questline != null
                            && !activeQuestlines.contains(questline.id)
                            && !questline.requirementsMet();
                }
            };
            // keep questlines without an active user quest
            return new ArrayList<Questline>(Collections2.filter(
                    questlineMap.values(), predicate));
        } else {
            return new ArrayList<>();
        }
    }

    // clear UserQuestMap and reload
    public synchronized void updateActiveUserQuests(ImmutableMap<Integer, UserQuest> activeQuestMap) {
        // Both maps are cleared first, so any user quest missing from the new map disappears,
        // including ones merged earlier by addUserQuests.
        userQuestMap.clear();
        invalidUserQuestMap.clear();
        for (Integer id : activeQuestMap.keySet()) {
            UserQuest userQuest = activeQuestMap.get(id);
            if (userQuest.loadable()) {
                userQuestMap.put(id, userQuest);
            } else {
                invalidUserQuestMap.put(id, userQuest);
            }
        }
        activeUserQuestsLoaded = true;
    }

    public synchronized void updateQuestTasks(ImmutableMap<Integer, Long> questTaskProgress) {
        boolean questTaskProgressDidChange = false;

        for (UserQuest userQuest : userQuestMap.values()) {
            // status 2: completed
            final boolean goalAlreadyCompleted = userQuest.status == 2;

            for (UserQuestTask userQuestTask : userQuest.userQuestTasks.values()) {
                if (questTaskProgress.containsKey(userQuestTask.id)) {
                    long progress = questTaskProgress.get(userQuestTask.id);
                    // Progress only moves forward; equal or smaller values are ignored. For
                    // example, a cached 5 with an incoming 3 stays 5 and records nothing.
                    if (progress > userQuestTask.progress_amount) {
                        userQuestTask.progress_amount = progress;
                        userQuest.updateStatus();
                        // A quest newly reaching status 2 records its user quest id; otherwise a
                        // quest in status 1 records the task for an in-progress notice. Any other
                        // status stores the new progress but does not count as a change.
                        if (goalAlreadyCompleted == false && userQuest.status == 2) {
                            completedUserQuestIds.add(userQuest.id);
                            questTaskProgressDidChange = true;
                        } else if (userQuest.status == 1) {
                            inProgressNotificationUserQuestTasks.add(userQuestTask);
                            questTaskProgressDidChange = true;
                        }
                    }
                }
            }
        }

        // Observers are notified once per batch, and only if a completion or an in-progress entry
        // was recorded.
        if (questTaskProgressDidChange) {
            notifyActivities();
        }

    }

    /**
     * replace current all questlines with questline
     *
     * @param questlineMap questline map
     */
    public synchronized void updateQuestlines(ImmutableMap<Integer, Questline> questlineMap) {
        // Clearing here also drops static questlines merged earlier, so they have to be merged
        // again afterwards.
        QuestData.questlineMap.clear();
        QuestData.questMap.clear();
        for (Questline questline : questlineMap.values()) {
            QuestData.questlineMap.put(questline.id, questline);
            // add quests into questMap
            Map<Integer, Quest> qs = questline.quests;
            for (Quest quest: qs.values()) {
                QuestData.questMap.put(quest.id, quest);
            }
        }
        questlinesLoaded = true;
        questLoaded = true;
    }

    /**
     * Update user quest list to the list provided by server. Sort by most
     * recent collection
     *
     */
    public synchronized void updateUserQuestHistory(ImmutableList<UserQuestHistory> result) {
        userQuestHistory.clear();
        userQuestHistory.addAll(result);

        Collections.sort(userQuestHistory, new Comparator<UserQuestHistory>() {
            @Override
            public int compare(UserQuestHistory lhs, UserQuestHistory rhs) {
                // Subtracting lhs from rhs sorts collect_date in descending order, newest first;
                // for example, dates 10, 30, 20 become 30, 20, 10.
                return rhs.collect_date - lhs.collect_date;
            }
        });

        userQuestHistoryLoaded = true;
    }

    public void updateWithLoginPackAndTechTree(JSONObject loginPack, ImmutableMap<Integer, Questline> staticQuestlines) {
        try {
            // Any failure here, including a missing "questlines" key, is logged and swallowed, and
            // questlinesLoaded stays false if updateQuestlines did not finish.
            updateQuestlines(JSONObjects.buildImmutableMap(loginPack.getJSONObject("questlines"), Questline.class));
            if (loginPack.has("quests_locked")) {
                // quests_locked is optional; when it is absent, the previous value is kept.
                questsLocked = loginPack.getBoolean("quests_locked");
            }
        } catch (Exception e) {
            // questlines are not critical. log and move on
            DebugLog.e("parsing questline info from login package failed. " + e.getLocalizedMessage());
        } finally {
            // The finally block runs this fallback, the static merge and the user-quest parse
            // whatever happened above; when questlines did not load, it requests them through
            // questManager.
            if (!isQuestlinesLoaded()) {
                SquidApplication.sharedApplication.questManager.getActiveQuestlines(null);
            }
            // static questlines are added into the questline hashmap
            addStaticQuestlines(staticQuestlines);

            try {
                // User quests are parsed even when questlines failed; a parse failure is logged
                // and leaves activeUserQuestsLoaded as it was.
                updateActiveUserQuests(JSONObjects.buildImmutableMap(loginPack.getJSONObject("user_quests"), UserQuest.class));
            } catch (Exception e) {
                // user quests are not critical. log and move on
                DebugLog.e("parsing user quest info from login package failed. " + e.getLocalizedMessage());
            }
        }
    }
}
