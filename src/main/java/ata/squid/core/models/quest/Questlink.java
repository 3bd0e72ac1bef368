/*
 * Serializable data holder with no logic; serializing it also writes reward_items, which works
 * because QuestlinkItem is Serializable as well.
 */
package ata.squid.core.models.quest;

import ata.core.meta.Model;

import java.io.Serializable;
import java.util.List;

/**
 * A choice that leads from a quest to to_quest_id, with what it costs and what it gives.
 */
public class Questlink extends Model implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public int to_quest_id;
	public String choice_text;
	public long cost;
	public int cost_id;
	public int cost_type;
	public List<QuestlinkItem> reward_items;
}
