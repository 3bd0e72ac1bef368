/*
 * Represents one scheduled run of a competition as server-time timestamps for its visibility,
 * progression, active and reward windows. Each query reads the current server time from the shared
 * application and compares it with these dates. A 0 in an optional end date means no end.
 * getCompetition fetches the definition from the tech tree by competitionId on every call, and the
 * reward lists are built from it.
 */
package ata.squid.core.models.competition;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CompetitionInstance extends Model {

    public int competitionId;
    public int instanceId;

    public int visibleStartDate;
    @JsonModel.Optional
    public int visibleEndDate;
    public int progressionStartDate;
    @JsonModel.Optional
    public int progressionEndDate;
    @JsonModel.Optional
    public int activeStartDate;
    @JsonModel.Optional
    public int activeEndDate;
    @JsonModel.Optional
    public int rewardStartDate;
    @JsonModel.Optional
    public int rewardEndDate;
    public int lastUpdatedDate;
    @JsonModel.Optional
    public int cooldownEndDate;
    @JsonModel.Optional
    public int randomizedPropertyId;
    @JsonModel.Optional
    public int scheduleInstanceId;

    /**
     * Captures the server time when the object is constructed.
     */
    public int modelUpdateTime = SquidApplication.sharedApplication.getCurrentServerTime();

    public int timeToStart() {
        return progressionStartDate - SquidApplication.sharedApplication.getCurrentServerTime();
    }

    public int timeToEnd() {
        // Gives seconds left until progression ends, or Integer.MAX_VALUE when progressionEndDate
        // is 0, so an open-ended run never appears to end. The active and reward end times below
        // follow the same pattern.
        return progressionEndDate != 0 ? progressionEndDate - SquidApplication.sharedApplication.getCurrentServerTime() : Integer.MAX_VALUE;
    }

    public int timeToActiveEnd() {
        return activeEndDate != 0 ? activeEndDate - SquidApplication.sharedApplication.getCurrentServerTime() : Integer.MAX_VALUE;
    }

    public int timeToExpire() {
        return rewardEndDate != 0 ? rewardEndDate - SquidApplication.sharedApplication.getCurrentServerTime() : Integer.MAX_VALUE;
    }

    public String formattedTimeToStart() {
        return getFormattedRemainingTime(timeToStart());
    }

    public String formattedTimeToEnd() {
        return getFormattedRemainingTime(timeToEnd());
    }

    public String formattedTimeToExpire() {
        return getFormattedRemainingTime(timeToExpire());
    }

    public String formattedTimeToActiveEnd() {
        // Yields "Ended" once the active end date has passed. Otherwise it yields an empty string,
        // including when no active end date is set.
        if (timeToActiveEnd() <= 0){
            return "Ended";
        } else {
            return "";
        }
    }

    public String getFormattedRemainingTime(long time_diff) {
        // Splits seconds into zero-padded hours, minutes and seconds, with hours not capped at 24.
        // Example: 3725 gives "01:02:05" and 90000 gives "25:00:00". Zero or negative input gives
        // an empty string.
        if (time_diff > 0) {
            int h = (int) Math.floor(time_diff / 3600);
            int m = (int) Math.floor(time_diff / 60 % 60);
            int s = (int) Math.floor(time_diff % 60);

            String hs = h < 10 ? "0"+h : ""+h;
            String ms = m < 10 ? "0"+m : ""+m;
            String ss = s < 10 ? "0"+s : ""+s;

            return hs+":"+ms+":"+ss;
        }else {
            return "";
        }
    }

    public boolean isGroupCompetition() {
        return getCompetition().isGroupCompetition();
    }

    public boolean isUpcoming() {
        int now = SquidApplication.sharedApplication.getCurrentServerTime();
        // Upcoming runs from visibleStartDate inclusive up to, but not including,
        // progressionStartDate.
        return now >= visibleStartDate && now < progressionStartDate;
    }

    public boolean isActive(UserCompetition comp) {
        int now = SquidApplication.sharedApplication.getCurrentServerTime();
        // Progression is active from its start through its end, both inclusive, or indefinitely
        // when the end is 0.
        boolean progressionActive = now >= progressionStartDate && (progressionEndDate == 0 || now <= progressionEndDate);

        if (progressionActive) {
            return true;
        } else if (now >= progressionEndDate && now < rewardEndDate) {
            return comp != null && comp.uncollectedLevels != null && comp.uncollectedLevels.size() > 0;
        }

        return false;
    }

    public boolean completed() {
        // Without a progression end date, the instance is never completed.
        if (progressionEndDate == 0) return false;
        int now = SquidApplication.sharedApplication.getCurrentServerTime();
        return (now >= progressionEndDate);
    }

    public boolean isFinished(UserCompetition comp) {
        int now = SquidApplication.sharedApplication.getCurrentServerTime();
        // Once a set rewardEndDate has passed, the instance is finished for every user. Between
        // the progression end and that point, it is finished only when the user has nothing left
        // to collect, which includes a null comp.
        if (rewardEndDate != 0 && now >= rewardEndDate) {
            return true;
        } else if (now >= progressionEndDate) {
            return comp == null || comp.uncollectedLevels == null || comp.uncollectedLevels.size() == 0;
        }
        return false;
    }

    public boolean visible() {
        int now = SquidApplication.sharedApplication.getCurrentServerTime();
        // A visibleEndDate of 0 keeps the instance visible with no end; otherwise both bounds are
        // inclusive.
        if(visibleEndDate == 0) {
            return now >= visibleStartDate;
        }
        return now >= visibleStartDate && now <= visibleEndDate;
    }

    public Competition getCompetition() {
        return SquidApplication.sharedApplication.techTree.competitions.get(competitionId);
    }

    public CompetitionReward getCompetitionRewardTier(UserCompetition userComp, int level) {
        return getCompetition().getCompetitionRewardTier(userComp.classId, level);
    }

    public void getCompetitionRewards(UserCompetition userComp, List<CompetitionReward> progressRewards, List<CompetitionReward> leaderboardRewards) {
        // Both output lists are cleared first, so they come back empty when the user, the
        // competition or the class's rewards are missing.
        progressRewards.clear();
        leaderboardRewards.clear();

        Competition comp = getCompetition();

        if (userComp != null && comp != null && comp.rewards != null && comp.rewards.containsKey(String.valueOf(userComp.classId))) {
            List<CompetitionReward> rewards = comp.rewards.get(String.valueOf(userComp.classId));
            for(CompetitionReward reward : rewards) {
                // SCORE_ABSOLUTE tiers go to progress rewards and RANK tiers to leaderboard
                // rewards; tiers of any other type are dropped.
                if (reward.thresholdType == CompetitionRewardThresholdType.SCORE_ABSOLUTE.value) {
                    progressRewards.add(reward);
                } else if (reward.thresholdType == CompetitionRewardThresholdType.RANK.value) {
                    leaderboardRewards.add(reward);
                }
            }
            // Progress rewards sort by thresholdMin ascending. The leaderboard comparator swaps
            // its arguments, which gives descending thresholdMin.
            Collections.sort(progressRewards, new Comparator<CompetitionReward>() {
                @Override
                public int compare(CompetitionReward a, CompetitionReward b) {
                    return a.compareTo(b);
                }
            });
            Collections.sort(leaderboardRewards, new Comparator<CompetitionReward>() {
                @Override
                public int compare(CompetitionReward a, CompetitionReward b) {
                    return b.compareTo(a);
                }
            });
        }
    }

    public boolean shouldDisplayLeaderboard() {
        return !getCompetition().shouldHideLeaderboard();
    }

    @Override
    public int hashCode() {
        return instanceId;
    }

    @Override
    public boolean equals(Object o) {
        CompetitionInstance ci = (CompetitionInstance) o;
        if (ci == null) return false;
        return ci.instanceId == instanceId;
    }
}
