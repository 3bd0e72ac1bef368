/*
 * Serializable companion record that links a companion id to the ids of its level and requirement
 * tracks.
 */
package ata.squid.core.models.companion;

import ata.core.meta.Model;

import java.io.Serializable;

public class Companion extends Model implements Serializable {
	private static final long serialVersionUID = 1L;

	public int companionId;
	public int levelTrackId;
	public int requirementTrackId;
}
