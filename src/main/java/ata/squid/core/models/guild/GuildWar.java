/*
 * A war between a requesting guild and an accepting guild, with event type, names, start and end
 * times and a roster lock flag. The winner and read time are optional, and so are all the per-side
 * totals.
 */
package ata.squid.core.models.guild;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class GuildWar extends Model {
	public int id;
	public int eventType;
	public int requestingGuildId;
	public int acceptingGuildId;
	@JsonModel.Optional public int winningGuildId;
	public String requestingGuildName;
	public String acceptingGuildName;
	public long startDate;
	public long endDate;
	@JsonModel.Optional public long readDate;
	public boolean lockRoster;
	/**
	 * The two sides mirror each other: each guild has plunder plus fights, steals, scouts and
	 * assassinates won, all optional.
	 */
	@JsonModel.Optional public long requestingGuildPlunder;
	@JsonModel.Optional public long acceptingGuildPlunder;
	@JsonModel.Optional public long requestingGuildFightsWon;
	@JsonModel.Optional public long requestingGuildStealsWon;
	@JsonModel.Optional public long requestingGuildScoutsWon;
	@JsonModel.Optional public long requestingGuildAssassinatesWon;
	@JsonModel.Optional public long acceptingGuildFightsWon;
	@JsonModel.Optional public long acceptingGuildStealsWon;
	@JsonModel.Optional public long acceptingGuildScoutsWon;
	@JsonModel.Optional public long acceptingGuildAssassinatesWon;
}
