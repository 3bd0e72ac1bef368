/*
 * Serializable model that carries only the id of a randomized competition property.
 */
package ata.squid.core.models.competition;

import ata.core.meta.Model;

import java.io.Serializable;

public class CompetitionRandomizedProperty extends Model implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
}
