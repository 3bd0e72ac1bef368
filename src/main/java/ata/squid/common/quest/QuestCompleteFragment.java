/*
 * Builds a swipe-to-close popup that announces a completed quest by its summary, and keeps the
 * quest's id for later lookup.
 */
package ata.squid.common.quest;

import ata.squid.common.BaseActivity;
import ata.squid.common.notice.SwipeClosePopupFragment;
import ata.squid.core.models.quest.QuestData;
import ata.squid.core.models.quest.UserQuest;

/**
 * Popup telling that a quest is complete.
 */
public class QuestCompleteFragment extends SwipeClosePopupFragment {
    /**
     * Set only by popup, and returned by getUserQuestId.
     */
    private Integer userQuestId;

    /**
     * Shows the popup for the user quest, or returns null when the quest is not known.
     */
    public static QuestCompleteFragment popup(BaseActivity activity, Integer userQuestId) {
        UserQuest userQuest = QuestData.getUserQuest(userQuestId);
        // When the user quest or its Quest is missing, no popup is created or shown.
        if (userQuest == null || userQuest.getQuest() == null) {
            return null;
        }
        QuestCompleteFragment frag = new QuestCompleteFragment();
        frag.userQuestId = userQuestId;
        // The message reads "Quest complete: " followed by the quest summary.
        return show(activity, frag, "Quest complete: " + userQuest.getQuest().summary);
    }

    public Integer getUserQuestId() {
        return userQuestId;
    }
}
