/*
 * Data model wrapping the list of blocked players as Player models under users.
 */
package ata.squid.core.models.settings;

import ata.core.meta.Model;
import ata.squid.core.models.player.Player;

import java.util.List;

/**
 * The players whose comments the player blocked.
 */
public class BlockedPacket extends Model {
	public List<Player> users;
}
