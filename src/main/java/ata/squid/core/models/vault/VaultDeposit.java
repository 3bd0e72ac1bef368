/*
 * Neither field comes from JSON, so both stay 0 until set in code.
 */
package ata.squid.core.models.vault;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

/**
 * The amount moved into or out of the vault; VaultManager sets the one its call moved.
 */
public class VaultDeposit extends Model {
	@JsonModel.NotJson public long deposited;
	@JsonModel.NotJson public long withdrawn;
}
