/*
 * Data model of one quest history entry; unlike Questlink it is not Serializable, and
 * selected_questlink may be missing from the JSON.
 */
package ata.squid.core.models.quest;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.List;

/**
 * A quest the player finished or chose a questlink of; fields are named as their JSON keys.
 */
public class UserQuestHistory extends Model {
	public String summary;
	public int quest_category;
	public boolean completed;
	public int completed_at;
	public int collect_date;
	public List<QuestItem> rewards;
	@JsonModel.Optional public Questlink selected_questlink;
}
