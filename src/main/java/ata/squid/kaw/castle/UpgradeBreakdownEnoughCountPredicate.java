/*
 * Passes a map entry of item id to required count when the captured map holds at least that count
 * for the id.
 */
package ata.squid.kaw.castle;

import com.annimon.stream.function.Predicate;

import java.util.Map;

public final class UpgradeBreakdownEnoughCountPredicate implements Predicate {
   public final Map map;

   public UpgradeBreakdownEnoughCountPredicate(Map map) {
      this.map = map;
   }

   @Override
   public final boolean test(Object value) {
      Map.Entry entry = (Map.Entry)value;
      int itemId = (Integer)entry.getKey();
      // Every tested id must be in the map, because a missing one unboxes null and throws
      // NullPointerException; for example, 3 held against 3 required passes.
      return ((Integer)this.map.get(itemId)).intValue() >= (Integer)entry.getValue();
   }
}
