/*
 * Describes one leaderboard of a hunt event, with a numeric type that maps to LeaderboardType by
 * index and an optional sortRank used for ordering.
 */
package ata.squid.core.models.hunt_event;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class HuntEventLeaderboardType extends Model implements Comparable<HuntEventLeaderboardType> {
    public Integer id;
    public String name;
    @JsonModel.Optional
    public Integer sortRank;
    public Integer type;
    @JsonModel.Optional
    public boolean isProminent;

    public enum LeaderboardType {
        NONE,
        NORMAL,
        ANONYMOUS,
        NEIGHBOURS;

        /**
         * Uses declaration order, so 0 is NONE and 3 is NEIGHBOURS; any other value throws
         * ArrayIndexOutOfBoundsException.
         */
        public static LeaderboardType fromInt(int i){
            return LeaderboardType.values()[i];
        }
    }

    @Override
    public int compareTo(HuntEventLeaderboardType other) {
        // When either rank is null the result is 0, so an unranked entry counts as equal to any
        // other.
        if (sortRank != null && other.sortRank != null) {
            return sortRank.compareTo(other.sortRank);
        } else {
            return 0;
        }
    }
}
