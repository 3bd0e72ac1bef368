/*
 * One row of an event leaderboard, with rank and title. It may carry a player or a guild, and a
 * cellType number that fromInt turns into a draw style.
 */
package ata.squid.core.models.leaderboard;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.player.Player;

/**
 * A row of a hunt event leaderboard: a player or a guild.
 */
public class EventLeaderboardItem extends Model {

	/**
	 * How the row is drawn; the server sends the ordinal.
	 */
	public enum CellType {
		NORMAL, FANCY;

		public static CellType fromInt(int value) {
			// Values outside the range fall back to NORMAL instead of throwing. For example, 1
			// gives FANCY, while 5 or -1 gives NORMAL.
			return value >= 0 && value < values().length ? values()[value] : NORMAL;
		}
	}

	public int rank;
	public String title;
	@JsonModel.Optional public String description;
	@JsonModel.Optional public Player user;
	@JsonModel.Optional public Guild guild;
	@JsonModel.Optional public Integer cellType;
}
