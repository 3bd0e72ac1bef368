package ata.squid.core.models.guild;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;

public class GuildWarRoundDetail extends Model implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
	@JsonModel.Optional public String seasonName;
	@JsonModel.Optional public String description;
	public long startDate;
	public long endDate;
	public long signupEndDate;
	public boolean signedUp;
	public boolean rosterLocked;
	public boolean isGuildQualified;
	@JsonModel.Optional public Integer warId;
	@JsonModel.Optional public Integer matchedGuildId;
	@JsonModel.Optional public String matchedGuildName;
	@JsonModel.Optional public Integer minGuildSize;
	@JsonModel.Optional public Integer minLeaderboardRank;
}
