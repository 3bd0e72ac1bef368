/*
 * Holds the rewards a user received from a hunt event and converts them into the same
 * RewardInfoData lines that HuntEventRewardInfo produces, so they can be labelled with
 * RewardInfoData.getTitle.
 */
package ata.squid.core.models.hunt_event;

import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HuntEventRewardsReceived extends Model {
    Integer points;
    Integer balance;
    ImmutableMap<Integer, Integer> items;
    ImmutableMap<Integer, Integer> achievements;

    /**
     * Balance and points appear only when above zero, followed by every item entry and then every
     * achievement entry; there is no club item list. All four fields are unboxed or iterated
     * without null checks, so each must be set.
     */
    public List<HuntEventRewardInfo.RewardInfoData> getRewardDataList() {
        SquidApplication application = SquidApplication.sharedApplication;
        List<HuntEventRewardInfo.RewardInfoData> rewards = new ArrayList<>();
        if (balance > 0) {
            rewards.add(new HuntEventRewardInfo.RewardInfoData(HuntEventRewardInfo.RewardInfoDataType.BALANCE, balance));
        }

        if (points > 0) {
            rewards.add(new HuntEventRewardInfo.RewardInfoData(HuntEventRewardInfo.RewardInfoDataType.POINTS, points));
        }

        for (Map.Entry<Integer, Integer> entry : items.entrySet()) {
            rewards.add(new HuntEventRewardInfo.RewardInfoData(HuntEventRewardInfo.RewardInfoDataType.ITEM, entry.getValue(), entry.getKey()));
        }

        for (Map.Entry<Integer, Integer> entry : achievements.entrySet()) {
            rewards.add(new HuntEventRewardInfo.RewardInfoData(HuntEventRewardInfo.RewardInfoDataType.ACHIEVEMENT, entry.getValue(), entry.getKey()));
        }

        return rewards;
    }
}
