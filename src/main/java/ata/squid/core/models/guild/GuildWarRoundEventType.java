/*
 * Rules for one kind of war round: regeneration time and limit, knockout revive settings, and a
 * flag for a defender that is too weak.
 */
package ata.squid.core.models.guild;

import ata.core.meta.Model;

/**
 * The rules of one kind of war round; fields are named as their JSON keys.
 */
public class GuildWarRoundEventType extends Model {
	public String name;
	public int regen_time;
	public String war_regen_limit;
	public int knockout_revive_max_second;
	public int knockout_revive_time_buffer;
	public boolean defender_too_weak;
}
