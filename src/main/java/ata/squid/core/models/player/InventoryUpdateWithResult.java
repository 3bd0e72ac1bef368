/*
 * Adds a result code and a description to the item updates.
 */
package ata.squid.core.models.player;

/**
 * An inventory change that also reports how the action (enchanting, transmuting, ...) turned out.
 */
public class InventoryUpdateWithResult extends InventoryUpdate {
	public int result;
	public String description;
}
