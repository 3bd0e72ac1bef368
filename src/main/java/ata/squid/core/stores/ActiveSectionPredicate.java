/*
 * Keeps only marketplace sections whose active flag is set and whose optional start and end dates
 * enclose nowMillis; a zero date means no bound on that side.
 */
package ata.squid.core.stores;

import ata.squid.core.models.store.MarketplaceSection;

import com.google.common.base.Predicate;

public final class ActiveSectionPredicate implements Predicate
{
    public final int nowMillis;

    @Override
    public final boolean apply(Object o) {
        int nowMillis = this.nowMillis;
        MarketplaceSection section = (MarketplaceSection)o;
        boolean active = section.active;
        if (section.startDate != 0L) {
            // The comparison is strict, so a section whose startDate equals nowMillis is not yet
            // active; likewise it stops being active once nowMillis reaches endDate.
            active = (active && nowMillis - section.startDate > 0);
        }
        if (section.endDate != 0L) {
            active = (active && section.endDate - nowMillis > 0);
        }
        return active;
    }

    public ActiveSectionPredicate(final int nowMillis) {
        this.nowMillis = nowMillis;
    }
}
