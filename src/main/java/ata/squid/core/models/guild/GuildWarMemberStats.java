/*
 * One member's results in a guild war: avatar, plunder, kills and deaths, win counts per action,
 * and optional rewarded items.
 */
package ata.squid.core.models.guild;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.Map;

public class GuildWarMemberStats extends Model {
	public int userId;
	public String username;
	public int avatarType;
	public int avatarId;
	public long superpowerExpireDate;
	public long plunder;
	public int kills;
	public int deaths;
	public int fightsWon;
	public int stealsWon;
	public int scoutsWon;
	public int assassinatesWon;
	// item id -> count
	@JsonModel.Optional public Map<Integer, Integer> itemReward;
}
