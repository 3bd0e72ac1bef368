/*
 * One page of a player leaderboard for a type, with the player's own rank.
 */
package ata.squid.core.models.leaderboard;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a player leaderboard of some type, with the player's own rank.
 */
public class UserLeaderBoard extends Model {
	public int type;
	/**
	 * The rank is boxed, so it can stay null. The list starts empty but is also marked optional in
	 * the JSON.
	 */
	@JsonModel.Optional public Integer userRank;
	@JsonModel.Optional public List<LeaderboardPlayer> leaderboardUsers = new ArrayList<LeaderboardPlayer>();
}
