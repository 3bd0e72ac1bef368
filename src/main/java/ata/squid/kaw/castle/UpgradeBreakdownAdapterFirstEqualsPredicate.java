/*
 * Passes an androidx Pair whose first element, an Integer, equals the captured int; equals
 * compares values, and a null first element throws NullPointerException.
 */
package ata.squid.kaw.castle;

import androidx.core.util.Pair;

import com.annimon.stream.function.Predicate;

public final class UpgradeBreakdownAdapterFirstEqualsPredicate implements Predicate {
   public final int value;

   public UpgradeBreakdownAdapterFirstEqualsPredicate(int value) {
      this.value = value;
   }

   @Override
   public final boolean test(Object pair) {
      return ((Integer)((Pair)pair).first).equals(this.value);
   }
}
