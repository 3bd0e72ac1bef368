/*
 * Passes a map entry whose Integer key equals the captured int, comparing by value; the entry's
 * value is not read.
 */
package ata.squid.kaw.castle;

import com.annimon.stream.function.Predicate;

import java.util.Map;

public final class UpgradeBreakdownKeyEqualsPredicate implements Predicate {
   public final int value;

   public UpgradeBreakdownKeyEqualsPredicate(int value) {
      this.value = value;
   }

   @Override
   public final boolean test(Object object) {
      Map.Entry entry = (Map.Entry)object;
      boolean result;
      // A null key throws NullPointerException on equals.
      if (((Integer)entry.getKey()).equals(this.value)) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }
}
