/*
 * Passes a SlotState only when getUnapplied() is non-null.
 */
package ata.squid.kaw.castle;

import com.annimon.stream.function.Predicate;

public final class CastleManagerHasUnappliedPredicate implements Predicate {
   public static final CastleManagerHasUnappliedPredicate INSTANCE = new CastleManagerHasUnappliedPredicate();

   @Override
   public final boolean test(Object value) {
      SlotState state = (SlotState)value;
      boolean result;
      // Filtering with this first keeps CastleManagerCostAccumulator, which dereferences the
      // unapplied item, from receiving a state with none.
      if (state.getUnapplied() != null) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   private CastleManagerHasUnappliedPredicate() {
   }
}
