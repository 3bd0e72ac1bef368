/*
 * Holds one gift request: the sender's id, name, online and relation flags, the gift and item ids,
 * a message and avatar data. All parsing is left to the base model.
 */
package ata.squid.core.models.social;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.player.PlayerAvatar;

import org.json.JSONObject;

public class GiftRequest extends Model {
	public int userId;
	public int isOnline;
	public String username;
	public boolean isFriend;
	public boolean isFollowed;
	
	public int giftId;
	public int itemId;
	public String message;
	public PlayerAvatar userData;
	
	@Override
	public void loadFromJSON(JSONObject obj) throws ModelException {
		super.loadFromJSON(obj);
	}
}
