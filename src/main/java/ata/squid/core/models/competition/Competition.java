/*
 * Defines a competition: its score types, display properties and reward tiers grouped by player
 * class. rewards is keyed by the class id written as a string, so every lookup first converts
 * classId with String.valueOf. The nested properties object supplies the flags for leaderboard
 * hiding, dorm-battle UI and participant scope.
 */
package ata.squid.core.models.competition;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Competition extends Model implements Serializable {

    public int id;
    public List<Integer> scoreTypes;
    public CompetitionProperties properties;
    public String title;
    public String description;
    public Map<String, List<CompetitionReward>> rewards;

    /**
     * Returns the first tier for the class whose level equals the argument. Returns null when the
     * class has no tiers or no tier matches.
     */
    public CompetitionReward getCompetitionRewardTier(int classId, int level){
        List<CompetitionReward> tiers = rewards.get(String.valueOf(classId));
        if(tiers != null && !tiers.isEmpty()) {
            for(CompetitionReward tier : tiers) {
                if(tier.level == level) {
                    return tier;
                }
            }
        }
        return null;
    }

    public boolean hideCompetitionWinners() {
        return properties.hideCompetitionWinners;
    }

    public boolean isDormBattle() {
        // uiType is checked for null first because comparing the boxed Integer with an int unboxes
        // it.
        return properties.uiType != null && properties.uiType == CompetitionUIType.DORM_BATTLE.value;
    }

    public boolean isGlobalCompetition() {
        // The participant scope is compared ignoring case, so "Global" also matches.
        return properties._participantFn != null && properties._participantFn.equalsIgnoreCase("global");
    }

    public boolean isGroupCompetition() {
        return properties._participantFn != null && properties._participantFn.equalsIgnoreCase("group");
    }

    /**
     * Returns the largest thresholdMin among the class's tiers, whatever their threshold type.
     * With no tiers, or none above zero, the result is 0.
     */
    public int maxPointsThreshold(int classId) {
        List<CompetitionReward> tiers = rewards.get(String.valueOf(classId));
        int maxima = 0;
        if (tiers != null) {
            for (CompetitionReward tier : tiers) {
                if (tier.thresholdMin > maxima) {
                    maxima = tier.thresholdMin;
                }
            }
        }
        return maxima;
    }

    /**
     * Only RANK tiers count, and their range is inclusive: placement 3 matches a tier with
     * thresholdMin 1 and thresholdMax 5. The first match in list order wins; null if none matches.
     */
    public CompetitionReward rewardForPlacement(int classId, int placement) {
        List<CompetitionReward> tiers = rewards.get(String.valueOf(classId));
        if (tiers != null && !tiers.isEmpty()) {
            for (CompetitionReward tier : tiers) {
                if (tier.thresholdType == CompetitionRewardThresholdType.RANK.value && placement >= tier.thresholdMin && placement <= tier.thresholdMax) {
                    return tier;
                }
            }
        }
        return null;
    }

    public boolean shouldHideLeaderboard() {
        return properties.hideLeaderboard;
    }

    public static class CompetitionProperties extends Model implements Serializable {

        @JsonModel.Optional
        public String _participantFn;
        public String questGiverAsset;
        @JsonModel.Optional
        public Integer uiType;
        @JsonModel.Optional
        public boolean compressProgressBar;
        @JsonModel.Optional
        public boolean hideLeaderboard;
        public int globalSortOrder = 100;
        public List<CompetitionAction> actionsDescription;
        public String taskTypeTitle;
        public String themeAsset;
        public int netWorth;
        @JsonModel.Optional
        public boolean hideCompetitionWinners;
    }
}
