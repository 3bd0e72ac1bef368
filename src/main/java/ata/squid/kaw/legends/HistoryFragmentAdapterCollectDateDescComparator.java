/*
 * Sorts UserQuestHistory rows newest collect_date first through one shared stateless instance;
 * Integer.compareTo is used instead of subtracting, so very large or negative dates cannot
 * overflow the sign. Any other element type throws ClassCastException.
 */
package ata.squid.kaw.legends;

import ata.squid.core.models.quest.UserQuestHistory;

import java.util.Comparator;

public final class HistoryFragmentAdapterCollectDateDescComparator implements Comparator {
    /**
     * Stateless, so one shared instance serves every sort.
     */
    public static final HistoryFragmentAdapterCollectDateDescComparator INSTANCE = new HistoryFragmentAdapterCollectDateDescComparator();

    /**
     * Private so INSTANCE is the only instance.
     */
    private HistoryFragmentAdapterCollectDateDescComparator() {
    }

    // Newest collect date first
    @Override
    public final int compare(Object obj, Object obj2) {
        // Arguments are swapped so a later collect date sorts first; for example dates 200 and 100
        // give 200 before 100.
        return Integer.valueOf(((UserQuestHistory) obj2).collect_date).compareTo(Integer.valueOf(((UserQuestHistory) obj).collect_date));
    }
}
