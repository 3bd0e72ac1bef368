/*
 * Passes a Pair whose first element, an Integer, equals the captured int.
 */
package ata.squid.kaw.castle;

import android.util.Pair;

import com.annimon.stream.function.Predicate;

public final class SlotStateIntEqualsPredicate implements Predicate {
   public final int value;

   public SlotStateIntEqualsPredicate(int value) {
      this.value = value;
   }

   @Override
   public final boolean test(Object object) {
      Pair pair = (Pair)object;
      boolean result;
      // equals boxes the int and compares values, not references; a null first element throws
      // NullPointerException.
      if (((Integer)pair.first).equals(this.value)) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }
}
