package ata.squid.core.models.user;

import ata.core.meta.Model;

/**
 * Answer of the list calls of CoupleManager; no field of it is read.
 */
public class CouplePlayer extends Model {
}
