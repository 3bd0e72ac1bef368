/*
 * One group mission battle log entry, with its message, time and user.
 */
package ata.squid.core.models.groupmission;

import ata.core.meta.Model;

public class GroupMissionBattleLog extends Model {
	public int id;
	public String message;
	public long timestamp;
	public String username;
}
