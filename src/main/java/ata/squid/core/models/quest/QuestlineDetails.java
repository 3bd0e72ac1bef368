package ata.squid.core.models.quest;

import ata.core.meta.Model;

import java.util.List;
import java.util.Map;

/**
 * Answer of starting a questline: its user quests by id and the dialogues to show.
 */
public class QuestlineDetails extends Model {
	public Map<Integer, UserQuest> idToQuestMap;
	public List<QuestlineDialogue> dialogues;
}
