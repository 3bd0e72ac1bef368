/*
 * Data model holding one player's chat status as an int code.
 */
package ata.squid.core.models.social;

import ata.core.meta.Model;

public class PrivateChatUserStatus extends Model {
	// 0 unknown, 1 idle, 2 typing
	public int status;
}
