/*
 * Orders HuntEventRewardInfo entries by cutOff when both have one, with the type's own compareTo
 * deciding the rest, through one shared stateless instance.
 */
package ata.squid.kaw.legends;

import ata.squid.core.models.hunt_event.HuntEventRewardInfo;

import java.util.Comparator;

public final class HuntRewardsAdapterCutOffComparator implements Comparator {
    public static final HuntRewardsAdapterCutOffComparator INSTANCE = new HuntRewardsAdapterCutOffComparator();

    private HuntRewardsAdapterCutOffComparator() {
    }

    // Order by cut-off when both have one, otherwise fall back to the natural order
    @Override
    public final int compare(Object obj, Object obj2) {
        // Casting fails with ClassCastException for any element that is not a HuntEventRewardInfo.
        HuntEventRewardInfo huntEventRewardInfo = (HuntEventRewardInfo) obj;
        HuntEventRewardInfo huntEventRewardInfo2 = (HuntEventRewardInfo) obj2;
        // Stays 0 when either cut-off is null, so such pairs are ordered by the natural order
        // only.
        int i = 0;
        if (!(huntEventRewardInfo.cutOff == null || huntEventRewardInfo2.cutOff == null)) {
            // Example: cut-offs 5 and 10 give a negative result, so the entry with 5 sorts first;
            // with 5 and null, i stays 0 and compareTo decides.
            i = huntEventRewardInfo.cutOff.compareTo(huntEventRewardInfo2.cutOff);
        }
        // Equal cut-offs also fall through to the natural order, so ties keep a stable, defined
        // order.
        return i == 0 ? huntEventRewardInfo.compareTo(huntEventRewardInfo2) : i;
    }
}
