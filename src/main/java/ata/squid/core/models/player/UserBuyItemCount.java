/*
 * Bought count of an item and the date its limit resets.
 */
package ata.squid.core.models.player;

import ata.core.meta.Model;

/**
 * How many of an item the player bought since the limit was last reset.
 */
public class UserBuyItemCount extends Model {
	public int itemId;
	public int count;
	public long resetDate;
}
