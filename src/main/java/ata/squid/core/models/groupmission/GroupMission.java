/*
 * Group mission definition with its title, duration and enabled flag, plus a nested model for the
 * type of its series.
 */
package ata.squid.core.models.groupmission;

import ata.core.meta.Model;

public class GroupMission extends Model {
	public int id;
	public String title;
	public String description;
	// hours
	public int duration;
	public boolean enabled;

	public static class GroupMissionSeries extends Model {
		public int series;
		// 1 is a guild series
		public int type;
	}
}
