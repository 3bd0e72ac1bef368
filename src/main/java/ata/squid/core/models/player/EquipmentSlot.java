/*
 * An equipment location given by world and location, with a last checked time.
 */
package ata.squid.core.models.player;

import ata.core.meta.Model;

/**
 * An equipment location and when the player last looked at it.
 */
public class EquipmentSlot extends Model {
	public int world;
	public int location;
	public long lastChecked;
}
