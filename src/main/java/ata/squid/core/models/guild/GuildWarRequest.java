/*
 * A war challenge from one guild to another, with start, end and expiry times, the number of
 * accepting votes required and a roster lock flag.
 */
package ata.squid.core.models.guild;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * A war challenge waiting for the votes of up to three members of the accepting guild.
 */
public class GuildWarRequest extends Model {
	public int id;
	public int requestingGuildId;
	public String requestingGuildName;
	public int acceptingGuildId;
	public String acceptingGuildName;
	/**
	 * The user ids pair by number with the username fields below, giving up to three voters. All
	 * six are optional.
	 */
	@JsonModel.Optional public int acceptingUserId1;
	@JsonModel.Optional public int acceptingUserId2;
	@JsonModel.Optional public int acceptingUserId3;
	@JsonModel.Optional public String acceptingUsername1;
	@JsonModel.Optional public String acceptingUsername2;
	@JsonModel.Optional public String acceptingUsername3;
	/**
	 * Only this count is required; the filled voter slots are not checked against it here.
	 */
	public int acceptingVotesRequired;
	public long startDate;
	public long endDate;
	public long expireDate;
	public boolean lockRoster;
}
