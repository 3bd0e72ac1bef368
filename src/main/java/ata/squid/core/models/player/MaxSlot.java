/*
 * Pairs a position with its number of timer item slots.
 */
package ata.squid.core.models.player;

import ata.core.meta.Model;

/**
 * How many timer item slots a position (TimerBox.TimerBoxPosition value) has.
 */
public class MaxSlot extends Model {
	public int position;
	public int maxSlots;
}
