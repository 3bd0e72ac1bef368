/*
 * A guild's leaderboard entry: rank, group id and name, a boxed value, and the optional mission
 * run behind it.
 */
package ata.squid.core.models.leaderboard;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.groupmission.GroupMissionInstance;

public class LeaderboardGuild extends Model {
	public int rank;
	public int groupId;
	public String groupName;
	public Long value;
	// the mission run a best-time entry was set in
	@JsonModel.Optional public GroupMissionInstance info;
}
