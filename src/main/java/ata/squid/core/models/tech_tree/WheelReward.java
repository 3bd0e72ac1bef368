/*
 * Holds one reward entry filled by Model from JSON and gives entries a natural order by optional
 * sortOrder, then id.
 */
package ata.squid.core.models.tech_tree;

import ata.core.meta.JsonModel.Optional;
import ata.core.meta.Model;

import java.io.Serializable;

public class WheelReward extends Model implements Comparable<WheelReward>, Serializable {

	public int id;
	public int rewardType;        
	@Optional public Integer rewardSubId;
	public String displayName;
	@Optional public Integer sortOrder;
    public boolean active;
	@Optional public Integer startDate;
	@Optional public Integer endDate;


	public static enum Type {
		ITEM, BALANCE, POINTS;

		/**
		 * Ordinal decoding: 0 is ITEM and 2 is POINTS, while any other value returns null.
		 */
		public static Type fromInt(int i) {
			try {
				return Type.values()[i];
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
		}
	}

	@Override
	public int compareTo(WheelReward another) {
		// A null sortOrder becomes Integer.MAX_VALUE, so unranked entries come last; two unranked
		// entries with ids 2 and 5 compare as -1.
		Integer myRank = this.sortOrder, otherRank = another.sortOrder;

		if (myRank == null) {
			myRank = Integer.MAX_VALUE;
		}

		if (otherRank == null) {
			otherRank = Integer.MAX_VALUE;
		}

		if (myRank.compareTo(otherRank) != 0) {
			return myRank.compareTo(otherRank);
		} else {
			return Integer.valueOf(this.id).compareTo(another.id);
		}
	}
}
