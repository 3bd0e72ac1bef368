package ata.squid.kaw.castle;

import android.util.Pair;

import ata.squid.core.models.tech_tree.Item;

import com.annimon.stream.function.Function;

/**
 * Takes the Item from a pair; it behaves the same as the other first-item function.
 */
public final class SlotStateFirstItemFunction2 implements Function {
   public static final SlotStateFirstItemFunction2 INSTANCE = new SlotStateFirstItemFunction2();

   @Override
   public final Object apply(Object value) {
      Pair pair = (Pair)value;
      return (Item)pair.first;
   }

   private SlotStateFirstItemFunction2() {
   }
}
