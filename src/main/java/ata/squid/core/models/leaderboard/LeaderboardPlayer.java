/*
 * A player's leaderboard entry: rank, user, value, avatar and optional superpower expiry.
 */
package ata.squid.core.models.leaderboard;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class LeaderboardPlayer extends Model {
	public int rank;
	public int userId;
	public String username;
	public long value;
	public int avatarType;
	public int avatarId;
	@JsonModel.Optional public long superpowerExpireDate;
}
