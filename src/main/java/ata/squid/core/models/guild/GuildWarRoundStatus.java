/*
 * The player's guild's current war round, as an id with an optional matched guild name and a flag
 * for lowland stats only.
 */
package ata.squid.core.models.guild;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * The war round the player's guild is in, as the guild info carries it.
 */
public class GuildWarRoundStatus extends Model {
	public int guildWarRoundId;
	@JsonModel.Optional public String matchedGuildName;
	@JsonModel.Optional public boolean lowlandStatsOnly;
}
