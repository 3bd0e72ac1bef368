/*
 * Describes one reward tier of a competition: a class, a level, the rewards granted, and a
 * threshold whose meaning depends on thresholdType. Both compareTo and the nested comparator order
 * tiers by thresholdMin.
 */
package ata.squid.core.models.competition;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ComparisonChain;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public class CompetitionReward extends Model implements Serializable, Comparable {

    public int id;
    public int level;
    public int classId;
    public List<Reward> rewards;
    public int collectableMode;
    public int thresholdType;
    public int thresholdMin;
    @JsonModel.Optional
    public int thresholdMax;
    @JsonModel.Optional
    public CompetitionRewardProperties properties;

    @Override
    public int compareTo(Object another) {
        // Sorts ascending by thresholdMin only, so tiers with equal minimums compare as 0 even
        // when other fields differ. Example: 10 against 50 gives -1.
        CompetitionReward competitionReward = (CompetitionReward) another;
        if (thresholdMin == competitionReward.thresholdMin) {
            return 0;
        } else if (thresholdMin > competitionReward.thresholdMin) {
            return 1;
        }
        return -1;
    }

    static class ThresholdMinComparator implements Comparator<CompetitionReward> {
        /**
         * Gives the same ascending thresholdMin order as compareTo.
         */
        public int compare(CompetitionReward a, CompetitionReward b) {
            return ComparisonChain.start()
                    .compare(a.thresholdMin, b.thresholdMin)
                    .result();
        }
    }

    public static class CompetitionRewardProperties extends Model implements Serializable {
        public String assetName;
        public String rankName;
    }
}
