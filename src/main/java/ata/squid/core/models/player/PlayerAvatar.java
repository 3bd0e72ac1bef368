/*
 * Avatar data: type and id, with optional class and superpower expiry.
 */
package ata.squid.core.models.player;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * What the avatar image of a player is drawn from.
 */
public class PlayerAvatar extends Model {
	public int avatarType;
	public int avatarId;
	@JsonModel.Optional public int classId;
	@JsonModel.Optional public long superpowerExpireDate;

	/**
	 * Leaves every field at zero, for code that fills the fields afterwards.
	 */
	public PlayerAvatar() {
	}

	/**
	 * Sets all four fields at once, for building an avatar without parsing.
	 */
	public PlayerAvatar(int avatarType, int avatarId, int classId, long superpowerExpireDate) {
		this.avatarType = avatarType;
		this.avatarId = avatarId;
		this.classId = classId;
		this.superpowerExpireDate = superpowerExpireDate;
	}
}
