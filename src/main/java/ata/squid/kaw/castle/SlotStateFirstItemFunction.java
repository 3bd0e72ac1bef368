/*
 * Extracts the Item from a Pair's first slot and drops the second element; the cast throws
 * ClassCastException if the first element is not an Item.
 */
package ata.squid.kaw.castle;

import android.util.Pair;

import ata.squid.core.models.tech_tree.Item;

import com.annimon.stream.function.Function;

public final class SlotStateFirstItemFunction implements Function {
   public static final SlotStateFirstItemFunction INSTANCE = new SlotStateFirstItemFunction();

   @Override
   public final Object apply(Object value) {
      Pair pair = (Pair)value;
      return (Item)pair.first;
   }

   private SlotStateFirstItemFunction() {
   }
}
