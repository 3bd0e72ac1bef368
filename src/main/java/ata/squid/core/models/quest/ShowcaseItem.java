/*
 * Holds one displayable reward: an item id, a count or a level, and the reward kind stored as a
 * RewardType ordinal. The constructors and static helpers turn quest items, reward inbox items,
 * hunt-event rewards and plain cash or points amounts into this one form. getRewardType falls back
 * to ITEM when no kind was set.
 */
package ata.squid.core.models.quest;

import ata.squid.core.models.hunt_event.HuntEventRewardInfo;
import ata.squid.core.models.rewards.UserRewardInboxItem;
import ata.squid.core.models.tech_tree.Item;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.List;

public class ShowcaseItem {
    public enum RewardType {
        NONE,
        ITEM,
        POINTS,
        BALANCE,
        ACHIEVEMENT,
        EVENT_PROGRESS,
        COLLECTION_PACK,
        CLUB_ITEM;
        /**
         * Decodes by position in values(), so reordering the constants changes the meaning of
         * every stored value. For example, 2 gives POINTS, and a value outside 0 to 7 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static RewardType fromInt(int i) {
            return RewardType.values()[i];
        }
        public Integer toInteger() {
            return this.ordinal();
        }
    }

    /**
     * Null means no kind was given, which getRewardType reports as ITEM.
     */
    private Integer rewardType = null;
    private int itemId;
    private long itemCount;
    private int level;
    private int needCount = 0;

    /**
     * Leaves rewardType null, so this item reads as ITEM.
     */
    public ShowcaseItem(int itemId, int count) {
        this.itemId = itemId;
        this.itemCount = count;
    }
    public ShowcaseItem(int itemId, int count, Integer rewardType) {
        this.itemId = itemId;
        this.itemCount = count;
        this.rewardType = rewardType;
    }

    /**
     * needCount is set only by this constructor; every other path leaves it at 0.
     */
    public ShowcaseItem(final Item item, int count, int needCount) {
        this.itemId = item.id;
        this.itemCount = count;
        this.rewardType = RewardType.ITEM.toInteger();
        this.needCount = needCount;
    }
    public ShowcaseItem(final Item item, int count) {
        this.itemId = item.id;
        this.itemCount = count;
        this.rewardType = RewardType.ITEM.toInteger();
    }

    /**
     * Balance and points rewards carry no item, so their id is forced to 0. An achievement's value
     * is its level and leaves itemCount at 0, while every other kind stores the value as the
     * count.
     */
    public ShowcaseItem(final Integer id, final Integer value, final HuntEventRewardInfo.RewardInfoDataType rewardInfoDataType) {
        if (rewardInfoDataType == HuntEventRewardInfo.RewardInfoDataType.BALANCE
            || rewardInfoDataType == HuntEventRewardInfo.RewardInfoDataType.POINTS) {
            this.itemId = 0;
        } else {
            this.itemId = id;
        }
        if (rewardInfoDataType == HuntEventRewardInfo.RewardInfoDataType.ACHIEVEMENT) {
            this.level = value.intValue();
        } else {
            this.itemCount = value.intValue();
        }
        switch (rewardInfoDataType) {
            case BALANCE:
                this.rewardType = RewardType.BALANCE.toInteger();
                break;
            case POINTS:
                this.rewardType = RewardType.POINTS.toInteger();
                break;
            case ITEM:
                this.rewardType = RewardType.ITEM.toInteger();
                break;
            case ACHIEVEMENT:
                this.rewardType = RewardType.ACHIEVEMENT.toInteger();
                break;
            case CLUB_ITEM:
                this.rewardType = RewardType.CLUB_ITEM.toInteger();
                break;
            // Any other data type leaves rewardType null, so getRewardType reports ITEM.
            default:
        }
    }

    public static ShowcaseItem cashInstance(int count) {
        // Balance and points rewards always use item id 0.
        return new ShowcaseItem(0, count, RewardType.BALANCE.toInteger());
    }

    public static ShowcaseItem ecInstance(int count) {
        return new ShowcaseItem(0, count, RewardType.POINTS.toInteger());
    }

    public static List<ShowcaseItem> transformQuestItemList(List<QuestItem> questItemList) {
        // Collections2.transform returns a lazy view; copying it into an ArrayList builds each
        // ShowcaseItem once instead of on every read.
        return new ArrayList<>(Collections2.transform(questItemList, new Function<QuestItem, ShowcaseItem>() {
            @Override
            public ShowcaseItem apply(QuestItem taskItem) {
                ShowcaseItem item = new ShowcaseItem(taskItem.item_id, taskItem.item_count, taskItem.item_type);
                return item;
            }
        }));
    }

    public static List<ShowcaseItem> transformRewardItemList(List<UserRewardInboxItem> userRewardInboxItems) {
        return new ArrayList<>(Collections2.transform(userRewardInboxItems, new Function<UserRewardInboxItem, ShowcaseItem>() {
            @Override
            public ShowcaseItem apply(UserRewardInboxItem taskItem) {
                return new ShowcaseItem(taskItem.rewardId, taskItem.count, taskItem.rewardType);
            }
        }));
    }


    public int getLevel() {
        return this.level;
    }

    public RewardType getRewardType() {
        if (rewardType == null) {
            return RewardType.ITEM;
        } else {
            return RewardType.fromInt(rewardType);
        }
    }

    public long getCount() {
        return itemCount;
    }

    public int getNeedCount() {
        return needCount;
    }

    public int getItemId()
    {
        return itemId;
    }

}
