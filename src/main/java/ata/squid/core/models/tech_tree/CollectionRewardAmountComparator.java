/*
 * Orders collection pack rewards by ascending amount through one shared comparator instance, which
 * casts both arguments to rewards and subtracts their amounts.
 */
package ata.squid.core.models.tech_tree;

import java.util.Comparator;

public final class CollectionRewardAmountComparator implements Comparator
{
    public static final CollectionRewardAmountComparator INSTANCE;

    public final int compare(Object obj, Object obj1)
    {
        obj = (CollectionPack.CollectionReward)obj;
        obj1 = (CollectionPack.CollectionReward)obj1;
        // A negative result puts the first reward earlier; for example, amounts 3 and 5 give -2.
        return ((CollectionPack.CollectionReward) (obj)).amount - ((CollectionPack.CollectionReward) (obj1)).amount;
    }

    private CollectionRewardAmountComparator()
    {
    }

    static 
    {
        INSTANCE = new CollectionRewardAmountComparator();
    }
}
