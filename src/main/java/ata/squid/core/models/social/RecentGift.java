package ata.squid.core.models.social;

import ata.core.meta.Model;

/**
 * A gift a player received lately; no field of it is read.
 */
public class RecentGift extends Model {
}
