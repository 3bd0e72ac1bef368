/*
 * Serializable data model of a quest NPC: an id and a name.
 */
package ata.squid.core.models.tech_tree;

import ata.core.meta.Model;

import java.io.Serializable;

public class QuestNPC extends Model implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
}
