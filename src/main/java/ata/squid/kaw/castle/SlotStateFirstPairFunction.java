/*
 * Takes the first Pair from the List held in a Pair's second slot.
 */
package ata.squid.kaw.castle;

import android.util.Pair;

import com.annimon.stream.function.Function;

import java.util.List;

public final class SlotStateFirstPairFunction implements Function {
   public static final SlotStateFirstPairFunction INSTANCE = new SlotStateFirstPairFunction();

   @Override
   public final Object apply(Object value) {
      Pair pair = (Pair)value;
      // The list must be non-empty; get(0) on an empty list throws IndexOutOfBoundsException.
      return (Pair)((List)pair.second).get(0);
   }

   private SlotStateFirstPairFunction() {
   }
}
