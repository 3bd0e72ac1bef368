/*
 * A group mission with its id, its title and an optional boxed best time.
 */
package ata.squid.core.models.leaderboard;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * A group mission with the group's best time on it (seconds), null when never completed.
 */
public class LeaderBoardGroupMission extends Model {
	public int id;
	public String title;
	@JsonModel.Optional public Long bestTime;
}
