/*
 * Serializable reward entry of a Questlink, giving an item id and how many.
 */
package ata.squid.core.models.quest;

import ata.core.meta.Model;

import java.io.Serializable;

public class QuestlinkItem extends Model implements Serializable {
	private static final long serialVersionUID = 1L;

	public int item_id;
	public int item_count;
}
