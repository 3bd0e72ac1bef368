package ata.squid.core.models.leaderboard;

import ata.core.meta.Model;

import java.util.List;

public class EventLeaderboard extends Model {
	public List<EventLeaderboardItem> leaderboard;
}
