/*
 * Holds the list of owned items that changed.
 */
package ata.squid.core.models.player;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

/**
 * The owned items that changed; Inventory.updateInventory applies them.
 */
public class InventoryUpdate extends Model {
	public ImmutableList<PlayerItem> userItemUpdates;
}
