/*
 * Data model of one wall post; userData is optional in the JSON, so the sender's avatar may be
 * missing.
 */
package ata.squid.core.models.social;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerAvatar;

public class WallPost extends Model {
	public int id;
	public int senderId;
	public String senderUsername;
	public String comment;
	public long timestamp;
	@JsonModel.Optional public PlayerAvatar userData;
}
