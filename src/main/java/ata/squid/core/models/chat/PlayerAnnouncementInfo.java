package ata.squid.core.models.chat;

import ata.core.meta.Model;

/**
 * Answer of the global player announcement info call; no field of it is read.
 */
public class PlayerAnnouncementInfo extends Model {
}
