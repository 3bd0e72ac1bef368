/*
 * One page of a guild leaderboard, with the player's guild's optional rank and value.
 */
package ata.squid.core.models.leaderboard;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a guild leaderboard of some type, with the player's guild's rank and value.
 */
public class GuildLeaderBoard extends Model {
	public int type;
	@JsonModel.Optional public Integer guildRank;
	@JsonModel.Optional public long guildValue;
	/**
	 * Starts as an empty list, so a new instance can be iterated before anything fills it.
	 */
	public List<LeaderboardGuild> leaderboardGuilds = new ArrayList<LeaderboardGuild>();
}
