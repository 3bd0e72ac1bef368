/*
 * Passes an Item only when its sort type is CASTLE_ITEM; it is the per-item counterpart of
 * CastleManagerCastleItemEntryPredicate.
 */
package ata.squid.kaw.castle;

import ata.squid.core.models.tech_tree.Item;

import com.annimon.stream.function.Predicate;

public final class CastleManagerCastleItemPredicate implements Predicate {
   public static final CastleManagerCastleItemPredicate INSTANCE = new CastleManagerCastleItemPredicate();

   @Override
   public final boolean test(Object value) {
      Item item = (Item)value;
      boolean result;
      // A null item throws NullPointerException here, so nulls must be filtered out first, for
      // example with CastleManagerNonNullItemPredicate.
      if (item.getSortType() == Item.SortType.CASTLE_ITEM) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   private CastleManagerCastleItemPredicate() {
   }
}
