/*
 * Holds only the user id of someone invited to a guild.
 */
package ata.squid.core.models.guild;

import ata.core.meta.Model;

public class GuildInvitedUser extends Model {
	public int userId;
}
