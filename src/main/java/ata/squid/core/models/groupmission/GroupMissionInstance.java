/*
 * One group's run of a group mission, naming both the mission and the group, with start and end
 * times and completed and forfeit flags. Plunder and participant counts are optional JSON fields.
 */
package ata.squid.core.models.groupmission;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * A running or finished group mission of one group; toString() gives the JSON that
 * Model.create reads back.
 */
public class GroupMissionInstance extends Model {
	public int id;
	public int groupMissionId;
	public String groupMissionTitle;
	public int groupId;
	public String groupName;
	public long startDate;
	public long endDate;
	public boolean completed;
	public boolean forfeit;
	@JsonModel.Optional public long plunder;
	@JsonModel.Optional public int participants;
}
