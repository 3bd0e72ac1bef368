/*
 * One row of a competition leaderboard: rank, participant, score and avatar, plus optional winner
 * details.
 */
package ata.squid.core.models.competition;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class CompetitionLeaderboardItem extends Model {

	/**
	 * value is the key of CompetitionLeaderboard.leaderboardWinners and the winnerType of a winner.
	 */
	public enum Winner {
		ALLTIME(1), PREVIOUS(2);
		public final int value;

		Winner(int value) {
			this.value = value;
		}
	}

	public int rank;
	public int participantId;
	public String participantName;
	public long score;
	public int avatarType;
	public int avatarId;
	@JsonModel.Optional public long scoredDate;
	/**
	 * Compare this with Winner.value. For example, 2 means PREVIOUS; a Winner constant's ordinal
	 * would not match.
	 */
	@JsonModel.Optional public int winnerType;
	@JsonModel.Optional public int consecutiveWins;
}
