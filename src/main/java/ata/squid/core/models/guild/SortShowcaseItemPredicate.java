/*
 * Filters player items down to those whose tech-tree item has the showcase sort type.
 */
package ata.squid.core.models.guild;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;

import com.annimon.stream.function.Predicate;

public final class SortShowcaseItemPredicate implements Predicate<PlayerItem> {

    /**
     * The predicate keeps no state, so one shared instance serves every caller and the constructor
     * is private.
     */
    public static final SortShowcaseItemPredicate INSTANCE = new SortShowcaseItemPredicate();

    private SortShowcaseItemPredicate() {
    }

    @Override
    public boolean test(PlayerItem value) {
        // An id missing from the tech tree gives a null item, and the player item is rejected.
        Item item = SquidApplication.sharedApplication.techTree.getItem(value.id);
        return item != null && item.getSortType() == Item.SortType.SORT_SHOWCASE_ITEM;
    }
}
