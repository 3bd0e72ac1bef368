/*
 * Quests and items changed by collecting a quest, keyed by id, plus an optional next quest id.
 */
package ata.squid.core.models.quest;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerItem;

import java.util.Map;

public class CollectUserQuestResult extends Model {
	public Map<Integer, UserQuest> userQuests;
	public Map<Integer, PlayerItem> userItems;
	@JsonModel.Optional public Integer nextUserQuestId;
}
