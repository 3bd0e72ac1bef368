/*
 * Builds a swipe-to-close popup showing one quest task's current progress, and keeps the task for
 * later lookup.
 */
package ata.squid.common.quest;

import ata.squid.common.BaseActivity;
import ata.squid.common.notice.SwipeClosePopupFragment;
import ata.squid.core.models.quest.UserQuestTask;

/**
 * Popup telling the progress of a quest task.
 */
public class QuestProgressFragment extends SwipeClosePopupFragment {
    private UserQuestTask userQuestTask;

    public static QuestProgressFragment popup(BaseActivity activity, UserQuestTask userQuestTask) {
        QuestProgressFragment frag = new QuestProgressFragment();
        frag.userQuestTask = userQuestTask;
        // A task without a description is called "Quest task". A task "Chop trees" with progress 5
        // shows "Chop trees: 5".
        String task = userQuestTask.description != null ? userQuestTask.description : "Quest task";
        return show(activity, frag, task + ": " + userQuestTask.progress_amount);
    }

    public UserQuestTask getUserQuestTask() {
        return userQuestTask;
    }
}
