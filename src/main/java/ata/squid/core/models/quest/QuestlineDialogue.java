/*
 * One line of a quest or event dialogue parsed from JSON; its category decides whether the NPC's
 * portrait, the user's portrait or no portrait is shown.
 */
package ata.squid.core.models.quest;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;

public class QuestlineDialogue extends Model implements Serializable {
    private static final int CATEGORY_NPC_TALKING = 0; // NPC talking, show his
    // portrait.
    private static final int CATEGORY_USER_TALKING = 1; // User talking, show
    // his portrait.
    private static final int CATEGORY_NO_AVATAR = 2; // No portrait shown.
    public static final int QUEST_DIALOGUES = 0;
    public static final int EVENT_DIALOGUES = 1;

    public int source;
    public int id;
    @JsonModel.JsonKey("npc_avatar_id")
    public int npcId;
    public String content;
    public int category;
    public int section;
    public int index;
    @JsonModel.JsonKey("conversation_id")
    public int conversationId;

    @JsonModel.Optional
    public String notification;
    @JsonModel.Optional
    public String heading;
    @JsonModel.Optional
    public int notificationType;

    /**
     * The user-speaking case, category 1, is the one where neither this method nor noAvatarTalking
     * returns true.
     */
    public boolean isNpcTalking() {
        return category == CATEGORY_NPC_TALKING;
    }

    public boolean noAvatarTalking() {
        return category == CATEGORY_NO_AVATAR;
    }

    /**
     * Pairs each notification layout with an int value: 0 for AVATAR_AND_CHAT_ICON and 1 for
     * TWO_LINES.
     */
    public enum NotificationType {
        AVATAR_AND_CHAT_ICON(0), TWO_LINES(1);

        public int value;

        private NotificationType(int val) {
            this.value = val;
        }

    }
}
