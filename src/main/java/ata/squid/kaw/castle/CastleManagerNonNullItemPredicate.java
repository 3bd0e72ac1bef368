/*
 * Passes any non-null Item and rejects null.
 */
package ata.squid.kaw.castle;

import ata.squid.core.models.tech_tree.Item;

import com.annimon.stream.function.Predicate;

public final class CastleManagerNonNullItemPredicate implements Predicate {
   public static final CastleManagerNonNullItemPredicate INSTANCE = new CastleManagerNonNullItemPredicate();

   @Override
   public final boolean test(Object value) {
      Item item = (Item)value;
      boolean result;
      // The cast accepts null, so null reaches this test; filtering with this predicate first
      // protects null-sensitive steps such as CastleManagerCastleItemPredicate.
      if (item != null) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   private CastleManagerNonNullItemPredicate() {
   }
}
