/*
 * Passes an IntPair whose second element is a Pair with an Item first, when that item's id equals
 * the captured item's id.
 */
package ata.squid.kaw.castle;

import android.util.Pair;

import ata.squid.core.models.tech_tree.Item;

import com.annimon.stream.IntPair;
import com.annimon.stream.function.Predicate;

public final class SlotStateItemIdMatchPredicate implements Predicate {
   public final Item item;

   public SlotStateItemIdMatchPredicate(Item item) {
      this.item = item;
   }

   @Override
   public final boolean test(Object value) {
      IntPair pair = (IntPair)value;
      boolean result;
      // The match is by id, so a different Item object with the same id still passes; the
      // IntPair's int is not read.
      if (((Item)((Pair)pair.getSecond()).first).id == this.item.id) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }
}
