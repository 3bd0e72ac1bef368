/*
 * Holds one hunt event as parsed into a Model: its schedule in server-time seconds, requirements,
 * rewards, leaderboards, dialogues and the user's UserEventProgress. HuntEvents attaches the
 * progress object when it stores the event, then filters these objects by date and requirements.
 * The helpers here derive leaderboard ids and the rewards of one type, and run two time checks
 * against the device clock.
 */
package ata.squid.core.models.hunt_event;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.quest.QuestlineDialogue;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HuntEventInfo extends Model {
    public Integer id;
    public String name;
    public String details;
    public String url;
    public Integer assetId;
    public String requirementsJson;
    @JsonModel.Optional
    public String emergencyMessage;

    /**
     * Server-time seconds. HuntEvents compares them directly with getCurrentServerTime, while
     * isInProgress and isPreparingRewards first map them to local time.
     */
    public Integer startDate;
    public Integer endDate;
    @JsonModel.Optional
    public Integer cleanUpDate; // after event end

    public Boolean isGuildEvent;

    @JsonModel.Optional
    public Integer startRewardDate;
    @JsonModel.Optional
    public UserEventProgress progress;

    @JsonModel.Optional
    public ImmutableList<HuntEventRewardInfo> rewards;
    @JsonModel.Optional
    public HuntEventProgressBar progressBar;
    @JsonModel.Optional
    public ImmutableList<HuntEventLeaderboardType> leaderboardTypes;

    public Integer npcAvatarId;
    public Integer itemId;

    public ImmutableList<QuestlineDialogue> event_dialogues;

    /**
     * Keeps the order of leaderboardTypes, one id per entry.
     */
    public List<Integer> getLeaderboardIds() {
        return Stream.of(leaderboardTypes)
                .map(new Function<HuntEventLeaderboardType, Integer>() {
                    @Override
                    public Integer apply(HuntEventLeaderboardType huntEventLeaderboardType) {
                        return huntEventLeaderboardType.id;
                    }
                }).collect(Collectors.toList());
    }

    /**
     * Keeps the rewards whose rewardType index maps to the given constant, sorts them by ascending
     * id through HuntEventRewardInfo.compareTo, and returns an immutable copy; a rewardType
     * outside 0..2 makes fromInt throw.
     */
    public ImmutableList<HuntEventRewardInfo> getRewardsOfType(HuntEventRewardInfo.RewardType type) {
        List<HuntEventRewardInfo> rewardsOfType = new ArrayList<>();
        for (HuntEventRewardInfo reward : rewards) {
            if (type.equals(HuntEventRewardInfo.RewardType.fromInt(reward.rewardType))) {
                rewardsOfType.add(reward);
            }
        }
        Collections.sort(rewardsOfType);
        return ImmutableList.copyOf(rewardsOfType);
    }

    /**
     * True while endDate, mapped to local time, is still later than the device clock in whole
     * seconds.
     */
    public boolean isInProgress() {
        final long now = System.currentTimeMillis() / 1000;
        return SquidApplication.sharedApplication.getLocalTimeFromServerTime(endDate) > now;
    }


    /**
     * False until a reward tier is assigned; after that, true only while startRewardDate, mapped
     * to local time, is still later than now.
     */
    public boolean isPreparingRewards() {
        if (progress.currentRewardTierId == null) {
            return false;
        }

        final long now = System.currentTimeMillis() / 1000;
        return SquidApplication.sharedApplication.getLocalTimeFromServerTime(startRewardDate) > now;
    }
}
