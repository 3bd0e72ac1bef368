/*
 * Guild role data keyed by role number: what each role costs and how many slots are in use.
 */
package ata.squid.core.models.guild;

import ata.core.meta.Model;

import java.util.Map;

public class GuildRoleInfo extends Model {
	// role -> cost of giving it
	public Map<Integer, Long> roleCosts;
	// role -> members holding it
	public Map<Integer, Integer> usedSlots;
}
