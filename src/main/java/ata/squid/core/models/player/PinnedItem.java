/*
 * Holds only the counter unit id of a pinned item.
 */
package ata.squid.core.models.player;

import ata.core.meta.Model;

public class PinnedItem extends Model {
	public int counterUnitId;
}
