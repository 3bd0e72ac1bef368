/*
 * A quest reward item: its id, count and type number.
 */
package ata.squid.core.models.quest;

import ata.core.meta.Model;

public class QuestItem extends Model {
	public int item_id;
	public int item_count;
	public int item_type;
}
