/*
 * The JsonKey annotations map user_quests and questline_dialogue onto more readable field names.
 */
package ata.squid.core.models.quest;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.List;
import java.util.Map;

/**
 * Answer of starting a questline: its user quests by id and the dialogues to show.
 */
public class QuestlineDetails extends Model {
	@JsonModel.JsonKey("user_quests")
	public Map<Integer, UserQuest> idToQuestMap;
	@JsonModel.JsonKey("questline_dialogue")
	public List<QuestlineDialogue> dialogues;
}
