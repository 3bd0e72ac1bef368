/*
 * Serializable quest whose fields carry their JSON key names. It has a category, sort rank and
 * summary, tasks keyed by id, questlinks, reward items and a minimum number of completed tasks.
 */
package ata.squid.core.models.quest;

import ata.core.meta.Model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One quest of a questline; fields are named as their JSON keys.
 */
public class Quest extends Model implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public int category;
	public String summary;
	public int sort_rank;
	public int min_tasks_completed;
	public Map<Integer, QuestTask> tasks;
	public List<Questlink> questlinks;
	public List<QuestItem> rewards;
}
