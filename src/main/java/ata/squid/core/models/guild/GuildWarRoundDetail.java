/*
 * A war round together with the player's guild's place in it: roster lock, qualification, and an
 * optional match.
 */
package ata.squid.core.models.guild;

import ata.core.meta.JsonModel;

/**
 * A war round as the round calls return it: the round plus the player's guild's place in it.
 */
public class GuildWarRoundDetail extends GuildWarRound {
	private static final long serialVersionUID = 1L;

	public boolean rosterLocked;
	public boolean isGuildQualified;
	/**
	 * These are boxed Integers, so an absent war, match, size or rank can stay null instead of
	 * reading as 0.
	 */
	@JsonModel.Optional public Integer warId;
	@JsonModel.Optional public Integer matchedGuildId;
	@JsonModel.Optional public String matchedGuildName;
	// The same key as GuildWarRound.minGuildSize, null when the round has no minimum
	@JsonModel.Optional public Integer minGuildSize;
	@JsonModel.Optional public Integer minLeaderboardRank;
}
