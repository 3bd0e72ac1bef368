/*
 * A guild war schedule split into lists of past rounds and future rounds.
 */
package ata.squid.core.models.guild;

import ata.core.meta.Model;

import java.util.List;

/**
 * Fields are named as their JSON keys.
 */
public class GuildWarSchedule extends Model {
	public List<GuildWarRound> past_rounds;
	public List<GuildWarRound> future_rounds;
}
