package ata.squid.core.models.quest;

import android.util.Log;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Quest progress for one user, with its status recomputed by updateStatus from dates, task
 * progress and linked quests.
 */
public class UserQuest extends Model implements Serializable{

    public static String TAG = UserQuest.class.getSimpleName();
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_FAILED = 3;
    public static final int STATUS_COLLECTED = 4;

    public int id;
    public int user_id;
    public int quest_id;
    @JsonModel.JsonKey("questline_id")
    public int questlineId;
    @JsonModel.JsonKey("start_date")
    public int startDate;
    @JsonModel.JsonKey("end_date")
    public int endDate;         //Hard Deadline for completion
    @JsonModel.JsonKey("collect_date")
    public int collectDate;     //timestamp of when the user collected the reward section of the quest
    @JsonModel.JsonKey("collect_by_date")
    public int collectByDate; // Hard Deadline for user to collect this quest reward
    @JsonModel.JsonKey("expire_date")
    public long expireDate;     //the time after which this user quest is cleaned up, this is used to display previous user quests for a time, then remove them
    public int iteration;       //used as sequence counter when user re-completes a daily quest


    @JsonModel.JsonKey("user_quest_tasks")
    public Map<Integer, UserQuestTask> userQuestTasks;

    @JsonModel.Optional
    public int status = STATUS_IN_PROGRESS;

    public boolean completed;

    /**
     * Keeps a questlink only while the quest it points to has no user quest yet, or has one that
     * is not collected, not past its collect-by deadline and not expired.
     */
    private static final Predicate<Questlink> notCollectedFilter = new Predicate<Questlink>() {
        @Override
        public boolean apply(Questlink model) {
            UserQuest userQuest = QuestData.getUserQuestWithQuestId(model.to_quest_id);
            if (userQuest == null){
                return true;
            }

            int squidNow = SquidApplication.sharedApplication.getCurrentServerTime();
            // The collectDate != 0 test is implied by collectDate > 0, so a positive collectDate
            // alone makes the target count as collected.
            return !(userQuest.collectDate != 0
                    && userQuest.collectDate > 0 || (userQuest.collectByDate > 0 && userQuest.collectByDate < squidNow) || userQuest.expireDate < squidNow);
        }
    };

    /**
     * Relies on nonCollectedQuestlinks set by updateStatus; calling this first throws on a null
     * list unless status is already STATUS_COMPLETED.
     */
    public boolean isCompletedNotCollected(){
        return status == STATUS_COMPLETED || ((getQuest().tasks.size() == 0 && nonCollectedQuestlinks.size() == 0 && getQuest().questlinks.size() > 0) && status != STATUS_COLLECTED);
    }

    public boolean isFailed() {
        return status == STATUS_FAILED;
    }

    public boolean isInProgress() {
        return status == STATUS_IN_PROGRESS;
    }

    public boolean rewardsCollected() {
        return status == STATUS_COLLECTED;
    }


    /**
     * Approximate ending time
     */
    public int getUserQuestEndTime(){
        Questline ql = getQuestline();
        if (ql != null) {
            if (ql.currentPeriodEndDate() == null)
                return endDate;
            return Math.min(endDate, ql.currentPeriodEndDate().intValue());
        } else {
                Log.v(TAG, "Questline of the UserQuest was not found");
        }
        return endDate;

    }

    /**
     * Returns the time after which this user quest is no longer considered active
     */
    public long getUserQuestExpireTime() {
        return expireDate;
    }

    public Quest getQuest(){
        return QuestData.questMap.get(quest_id);
    }

    public Questline getQuestline(){ return QuestData.questlineMap.get(questlineId); }

    public List<Questlink> nonCollectedQuestlinks;

    /**
     * Returns whether all of the UserQuest's states are available
     */
    public boolean loadable() {
        if(!QuestData.questMap.containsKey(quest_id)) {
            return false;
        } else if (!QuestData.questlineMap.containsKey(questlineId)) {
            return false;
        }

        return true;
    }

    public void updateStatus() {
        // Returns without changing status; the caller must call updateStatus again after the
        // questlines load.
        if(!loadable()) {
            // Fetch missing data from server
            // so that updateStatus can be called on the UserQuest once data is loaded
            SquidApplication.sharedApplication.questManager.getActiveQuestlines(null);
            return;
        }

        int squidNow = SquidApplication.sharedApplication.getCurrentServerTime();

        boolean setCompletedFlag = false;
        boolean setCollectedFlag = false;
        boolean setFailedFlag = false;
        boolean completedTasks = false;

        // Collected wins over every other state, including being past a deadline or expired.
        if (collectDate > 0
                || (collectByDate > 0 && collectByDate < squidNow)
                || expireDate < squidNow) {
            setCollectedFlag = true;
        }

        // An end time of zero or less means no deadline, so the quest never fails on time.
        if (getUserQuestEndTime() > 0 && getUserQuestEndTime() <= squidNow) {
            setFailedFlag = true;
        }

        int numTasksCompleted = 0;
        if(getQuest() != null) {
            for (QuestTask questTask : getQuest().tasks.values()) {
                // A missing or short optional task is skipped; a missing or short required one
                // stops the loop and blocks completion.
                if (userQuestTasks.containsKey(questTask.id)
                        && userQuestTasks.get(questTask.id).meetGoal(questTask)) {
                    numTasksCompleted++;
                } else {
                    // a required task is still unfinished
                    if (!questTask.optional) {
                        // Despite its name, this flag is true when a required task is unfinished.
                        completedTasks = true;
                        break;
                    }
                }
            }

            // Completion needs min_tasks_completed finished tasks, or every task; with no tasks, 0
            // >= 0 always sets the flag.
            if (!completedTasks && (numTasksCompleted >= getQuest().min_tasks_completed || numTasksCompleted >= getQuest().tasks.size())) {
                setCompletedFlag = true;
            }
        }

        // Ready to advance quests not yet collected
        nonCollectedQuestlinks = Lists.newArrayList(Iterables.filter(getQuest().questlinks, notCollectedFilter));
        if (setCollectedFlag) {
            status = STATUS_COLLECTED;
        }else if (setCompletedFlag && getQuest().tasks.size() != 0
                    || (getQuest().tasks.size() == 0 && nonCollectedQuestlinks.size() == 0 && getQuest().questlinks.size() > 0)) {
            status = STATUS_COMPLETED;
        }else if (setFailedFlag) {
            status = STATUS_FAILED;
        }else {
            status = STATUS_IN_PROGRESS;
        }
    }
}
