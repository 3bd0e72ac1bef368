/*
 * Holds rating bonuses and rating changes for a rival guild, plus per-war-type stats in a map
 * keyed by integer type.
 */
package ata.squid.core.models.guild;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableMap;

public class GuildRivalInfo extends Model {
	public int winRatingBonus;
	public int loseRatingBonus;
	public int ratingChangeOnWarWin;
	public int ratingChangeOnWarLose;
	public ImmutableMap<Integer, RivalWarStats> warStats;
	
	public static class RivalWarStats extends Model {
		public int winRatingBonus;
		public int loseRatingBonus;
		public int ratingChangeOnWarWin;
		public int ratingChangeOnWarLose;
	}
	
	public RivalWarStats getWarStatsByType(int type) {
		// Types outside 0 to size minus one give null; for example, with three entries type 3
		// gives null. An in-range type missing from the map also gives null from the map, and
		// warStats must not be null.
		if (type < 0 || type >= warStats.size()) {
			return null;
		}
		
		return warStats.get(type);
	}
}
