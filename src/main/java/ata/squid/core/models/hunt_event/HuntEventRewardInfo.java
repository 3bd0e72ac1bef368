/*
 * Describes one reward tier of a hunt event and turns it into display data. getRewardDataList
 * flattens the balance, the points and the three id-to-quantity maps into RewardInfoData entries.
 * Those entries feed getRewardShowcaseItems and the per-line text from RewardInfoData.getTitle,
 * while getRewardTitle builds the tier heading from rewardType and cutOff. Instances sort by id,
 * and HuntEventInfo.getRewardsOfType relies on that order.
 */
package ata.squid.core.models.hunt_event;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HuntEventRewardInfo extends Model implements Comparable<HuntEventRewardInfo> {
    public Integer id;
    /**
     * Index into RewardType. As getRewardTitle shows, cutOff is the amount to collect for FIXED
     * and the number of top places for TOP.
     */
    public Integer rewardType;
    public Integer cutOff;
    @JsonModel.Optional
    public String name;
    @JsonModel.Optional
    public String title;
    @JsonModel.Optional
    public Integer rewardPoints;
    @JsonModel.Optional
    public Integer rewardBalance;
    @JsonModel.Optional
    public ImmutableMap<Integer, Integer> rewardItems;

    @JsonModel.Optional
    public ImmutableMap<Integer, Integer> rewardAchievements;

    @JsonModel.Optional
    public ImmutableMap<Integer, Integer> guildRewardItems;

    public enum RewardType {
        NONE,
        TOP,
        FIXED;

        /**
         * Uses declaration order, so 0 is NONE, 1 is TOP and 2 is FIXED; any other value throws
         * ArrayIndexOutOfBoundsException.
         */
        public static RewardType fromInt(int i){
            return RewardType.values()[i];
        }
    }

    public enum RewardInfoDataType {
        BALANCE,
        POINTS,
        ITEM,
        ACHIEVEMENT,
        CLUB_ITEM;

        public static RewardInfoDataType fromInt(int i){
            return RewardInfoDataType.values()[i];
        }
    }

    /**
     * One displayable reward line. id names an item or an achievement and is null for BALANCE and
     * POINTS.
     */
    public static class RewardInfoData {
        public Integer quantity;
        public Integer id;
        public RewardInfoDataType type;

        public RewardInfoData(RewardInfoDataType type, Integer quantity, Integer id) {
            this.type = type;
            this.quantity = quantity;
            this.id = id;
        }

        public RewardInfoData(RewardInfoDataType type, Integer quantity) {
            this.type = type;
            this.quantity = quantity;
            this.id = null;
        }

        /**
         * BALANCE and POINTS use plural resources chosen by quantity. ITEM and CLUB_ITEM both look
         * the id up as a tech-tree item, so quantity 3 reads as 3 followed by the item name.
         * ACHIEVEMENT puts the level after the achievement name, as in the name followed by Level
         * 2.
         */
        public String getTitle() {
            SquidApplication application = SquidApplication.sharedApplication;
            switch (type) {
                case BALANCE:
                    return application.getResources().getQuantityString(R.plurals.balance, quantity, quantity);
                case POINTS:
                    return application.getResources().getQuantityString(R.plurals.points, quantity, quantity);
                case ITEM:
                    return String.format("%d %s", quantity, application.techTree.getItem(id).name);
                case CLUB_ITEM:
                    return String.format("%d %s", quantity, application.techTree.getItem(id).name);
                case ACHIEVEMENT:
                    return String.format("%s Level %d", application.techTree.getAchievement(id).name, quantity);
            }
            return "";
        }
    }

    /**
     * Order is balance, points, items, achievements, club items. rewardBalance, rewardPoints and
     * the three maps are Optional, and a null one is treated as empty.
     */
    public List<RewardInfoData> getRewardDataList() {
        SquidApplication application = SquidApplication.sharedApplication;
        List<RewardInfoData> rewards = new ArrayList<>();
        // Zero or negative amounts are left out, so a tier with rewardBalance 0 yields no BALANCE
        // line.
        if (rewardBalance != null && rewardBalance > 0) {
            rewards.add(new RewardInfoData(RewardInfoDataType.BALANCE, rewardBalance));
        }

        if (rewardPoints != null && rewardPoints > 0) {
            rewards.add(new RewardInfoData(RewardInfoDataType.POINTS, rewardPoints));
        }

        // Unlike balance and points, map entries are added whatever their quantity, in the maps'
        // iteration order.
        for (Map.Entry<Integer, Integer> entry : rewardItems != null ? rewardItems.entrySet() : ImmutableMap.<Integer, Integer>of().entrySet()) {
            rewards.add(new RewardInfoData(RewardInfoDataType.ITEM, entry.getValue(), entry.getKey()));
        }

        for (Map.Entry<Integer, Integer> entry : rewardAchievements != null ? rewardAchievements.entrySet() : ImmutableMap.<Integer, Integer>of().entrySet()) {
            rewards.add(new RewardInfoData(RewardInfoDataType.ACHIEVEMENT, entry.getValue(), entry.getKey()));
        }

        for (Map.Entry<Integer, Integer> entry : guildRewardItems != null ? guildRewardItems.entrySet() : ImmutableMap.<Integer, Integer>of().entrySet()) {
            rewards.add(new RewardInfoData(RewardInfoDataType.CLUB_ITEM, entry.getValue(), entry.getKey()));
        }

        return rewards;
    }

    public List<ShowcaseItem> getRewardShowcaseItems() {
        List<ShowcaseItem> items = new ArrayList<>();
        for (RewardInfoData entry : getRewardDataList()) {
            // BALANCE and POINTS entries pass a null id through to ShowcaseItem.
            items.add(new ShowcaseItem(entry.id, entry.quantity, entry.type));
        }
        return items;
    }

    /**
     * An explicit title wins. Otherwise, with cutOff 10 and eventItemName eggs, FIXED gives
     * Collect 10 eggs, TOP gives Top 10 eggs collectors, and NONE gives null.
     */
    public String getRewardTitle(String eventItemName) {
        if (title != null) {
            return title;
        }
        if (RewardType.fromInt(rewardType) == RewardType.FIXED) {
            return String.format("Collect %d %s", cutOff, eventItemName);
        } else if (RewardType.fromInt(rewardType) == RewardType.TOP) {
            return String.format("Top %d %s collectors", cutOff, eventItemName);
        }
        return null;
    }

    /**
     * Orders by id only, so both ids must be non-null.
     */
    @Override
    public int compareTo(HuntEventRewardInfo other) {
        return id.compareTo(other.id);
    }
}
