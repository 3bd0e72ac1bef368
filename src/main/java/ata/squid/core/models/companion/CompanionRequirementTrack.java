/*
 * One requirement step on a companion track, identified by its track id and index, with a
 * requirement type number and the unit it asks for.
 */
package ata.squid.core.models.companion;

import ata.core.meta.Model;

import java.io.Serializable;

public class CompanionRequirementTrack extends Model implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * requirementType holds the ordinal plus one, so ITEM is 1.
	 */
	public enum RequirementType {
		ITEM
	}

	public int trackId;
	public int index;
	public int requirementType;
	// Named as its JSON key
	public int unit_id;
}
