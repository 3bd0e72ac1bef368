/*
 * Passes a map entry only when its key, cast to Item, has sort type CASTLE_ITEM; the entry's value
 * is never read.
 */
package ata.squid.kaw.castle;

import ata.squid.core.models.tech_tree.Item;

import com.annimon.stream.function.Predicate;

import java.util.Map;

public final class CastleManagerCastleItemEntryPredicate implements Predicate {
   public static final CastleManagerCastleItemEntryPredicate INSTANCE = new CastleManagerCastleItemEntryPredicate();

   @Override
   public final boolean test(Object value) {
      Map.Entry entry = (Map.Entry)value;
      boolean result;
      // Keys must be non-null Items: a null key throws NullPointerException on getSortType, and a
      // key of another type throws ClassCastException.
      if (((Item)entry.getKey()).getSortType() == Item.SortType.CASTLE_ITEM) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   private CastleManagerCastleItemEntryPredicate() {
   }
}
