/*
 * Event leaderboard rows plus an optional update time read from the last_updated key.
 */
package ata.squid.core.models.leaderboard;

import ata.core.meta.Model;

import java.util.List;

public class EventLeaderboard extends Model {
	public List<EventLeaderboardItem> leaderboard;
	@ata.core.meta.JsonModel.Optional @ata.core.meta.JsonModel.JsonKey("last_updated") public long lastUpdated;
}
