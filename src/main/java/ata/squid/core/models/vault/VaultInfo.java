package ata.squid.core.models.vault;

import ata.core.meta.Model;

/**
 * Answer of the vault info call; no field of it is read.
 */
public class VaultInfo extends Model {
}
