/*
 * One member's results in a group mission: avatar, plunder, win counts for each action kind, and
 * an optional map of rewarded items to counts.
 */
package ata.squid.core.models.groupmission;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.Map;

public class GroupMissionMemberStats extends Model {
	public int userId;
	public String username;
	public int avatarType;
	public int avatarId;
	public long superpowerExpireDate;
	public long plunder;
	public int fightsWon;
	public int stealsWon;
	public int scoutsWon;
	public int assassinatesWon;
	public int itemActionsWon;
	// item id -> count
	@JsonModel.Optional public Map<Integer, Integer> itemReward;
}
