/*
 * Data model with no logic: a room number and its display priority.
 */
package ata.squid.core.models.room;

import ata.core.meta.Model;

/**
 * A room of the player's dorm and where it comes in the order the player chose (lower first).
 */
public class RoomView extends Model {
	public int roomNumber;
	public int displayPriority;
}
