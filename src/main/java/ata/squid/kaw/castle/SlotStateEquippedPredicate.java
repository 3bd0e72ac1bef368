/*
 * Passes a Pair whose second element, a PlayerItem, reports an equipped count above zero.
 */
package ata.squid.kaw.castle;

import android.util.Pair;

import ata.squid.core.models.player.PlayerItem;

import com.annimon.stream.function.Predicate;

public final class SlotStateEquippedPredicate implements Predicate {
   public static final SlotStateEquippedPredicate INSTANCE = new SlotStateEquippedPredicate();

   @Override
   public final boolean test(Object value) {
      Pair pair = (Pair)value;
      boolean result;
      // The test is strictly greater than 0: a count of 0 fails, as does any negative value, and a
      // null PlayerItem throws NullPointerException.
      if (((PlayerItem)pair.second).getEquippedCount() > 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   private SlotStateEquippedPredicate() {
   }
}
