package ata.squid.core.models.user;

import ata.core.meta.Model;

/**
 * Answer of dropping a guild member; no field of it is read.
 */
public class GroupMember extends Model {
}
