/*
 * Extracts the List from a Pair's second slot and drops the first element; the same list object is
 * returned, not a copy.
 */
package ata.squid.kaw.castle;

import android.util.Pair;

import com.annimon.stream.function.Function;

import java.util.List;

public final class SlotStateListSecondFunction implements Function {
   public static final SlotStateListSecondFunction INSTANCE = new SlotStateListSecondFunction();

   @Override
   public final Object apply(Object value) {
      Pair pair = (Pair)value;
      return (List)pair.second;
   }

   private SlotStateListSecondFunction() {
   }
}
