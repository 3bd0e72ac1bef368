/*
 * Describes one guild war round with its dates, guild size limits, type code and signup flag, and
 * maps integer type codes to the Type enum; fromGuildInfo builds a partial round from guild info.
 */
package ata.squid.core.models.guild;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.GuildInfo;

import java.io.Serializable;

public class GuildWarRound extends Model implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public static enum State {
		SIGNUP, REST, ONGOING, OVER
	}
	
	public static enum Type {
		RATED,
		TOURNAMENT,
		FINAL,
		ALL_STAR, 
		SINGLE_ROUND,
		INDIVIDUAL,
		UNKNOWN;
		
		/**
		 * Codes are one-based: 1 gives RATED, 6 gives INDIVIDUAL and 7 gives UNKNOWN, while 0,
		 * negatives and anything above 7 raise an index exception that also maps to UNKNOWN.
		 */
		public static Type fromInt(int value) {
			try {
				return Type.values()[value - 1];
			} catch (IndexOutOfBoundsException e) {
				return UNKNOWN;
			}
		}
		
		/**
		 * The inverse of fromInt: RATED gives 1 and UNKNOWN gives 7.
		 */
		public static int fromEventType(Type type) {
			return type.ordinal() + 1;
		}
	}
	
	public int id;
	public long startDate;
	public long endDate;
	public long signupEndDate;
	public int type;
	public long minGuildSize;
	public long maxGuildSize;
	public String name;
	public boolean signedUp;
	@JsonModel.Optional public String description;
	@JsonModel.Optional public String seasonName;
	
	/**
	 * Only the dates, type, id and signup flag are filled in; name, size limits and description
	 * keep their defaults and signupEndDate is 0. The info's activeGuildWarRoundStatus must not be
	 * null.
	 */
	public static GuildWarRound fromGuildInfo(GuildInfo gInfo){
		GuildWarRound round = new GuildWarRound();
		round.endDate = gInfo.eventStateEnd;
		round.startDate = gInfo.eventStateStart;
		// For example, event type 4 stores type 1, which fromInt reads as RATED.
		round.type = gInfo.eventType - 3;
		round.id = gInfo.activeGuildWarRoundStatus.guildWarRoundId;
		round.signupEndDate = 0;
		round.signedUp = gInfo.signedUp;
		return round;
	}
	
}
