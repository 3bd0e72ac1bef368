/*
 * Passes an Item.Restriction only when its world field equals 1; every other world value fails.
 */
package ata.squid.kaw.castle;

import ata.squid.core.models.tech_tree.Item;

import com.annimon.stream.function.Predicate;

public final class CastleManagerWorldOneRestrictionPredicate implements Predicate {
   public static final CastleManagerWorldOneRestrictionPredicate INSTANCE = new CastleManagerWorldOneRestrictionPredicate();

   @Override
   public final boolean test(Object value) {
      Item.Restriction restriction = (Item.Restriction)value;
      boolean result;
      // A null restriction throws NullPointerException here, so only non-null elements may be
      // passed.
      if (restriction.world == 1) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   private CastleManagerWorldOneRestrictionPredicate() {
   }
}
