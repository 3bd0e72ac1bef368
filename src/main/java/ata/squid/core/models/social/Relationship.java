/*
 * Data model of one follow relationship with the other player's id, username and an int strength.
 */
package ata.squid.core.models.social;

import ata.core.meta.Model;

/**
 * The player following (or followed by) another player; bidirectional when both follow each other.
 */
public class Relationship extends Model {
	public int userId;
	public String username;
	public boolean bidirectional;
	public int strength;
}
