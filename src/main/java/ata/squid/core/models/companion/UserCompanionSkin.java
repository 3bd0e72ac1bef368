/*
 * Serializable pair of ids that ties a skin to a companion type.
 */
package ata.squid.core.models.companion;

import ata.core.meta.Model;

import java.io.Serializable;

public class UserCompanionSkin extends Model implements Serializable {
	private static final long serialVersionUID = 1L;

	public int companionTypeId;
	public int skinId;
}
