/*
 * Holds only a constant; the class has no instance fields or methods.
 */
package ata.squid.core.models.guild;

public class GuildShowcaseItem {
	// Id of the guild item that stands for the guild itself; it is not shown in the showcase
	public static final int PLAYER_ITEM_ID = 0;
}
