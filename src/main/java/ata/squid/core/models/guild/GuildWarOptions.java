/*
 * Holds the default war type and one parameter set per war type, indexed by the WarType constants.
 */
package ata.squid.core.models.guild;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class GuildWarOptions extends Model{
	public static class WarType{
		public static final int SKIRMISH = 0;
		public static final int BATTLE	= 1;
		public static final int WAR		= 2;
	}
	public int defaultWarType;
	public ImmutableList<WarOption> warTypeParameters;
	
	public static class WarOption extends Model {
    	public int startTime;
    	public int duration;
    	public int expiryTime;
    	public String name;
    	public String description;
    	public boolean defaultLockRoster;
    }
	
	public WarOption get(int type) {
		// The type is a list index, so WarType.BATTLE (1) returns the second entry, and a type
		// outside the list gives null rather than throwing.
		if (type < 0 || type >= warTypeParameters.size()) {
			return null;
		}
		return warTypeParameters.get(type);
	}
}
