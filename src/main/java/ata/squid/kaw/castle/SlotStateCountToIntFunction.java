/*
 * Reads getCount() from the PlayerItem in a Pair's second slot as a primitive int, so an int
 * stream gets the value without boxing; the first element is ignored.
 */
package ata.squid.kaw.castle;

import android.util.Pair;

import ata.squid.core.models.player.PlayerItem;

import com.annimon.stream.function.ToIntFunction;

public final class SlotStateCountToIntFunction implements ToIntFunction {
   public static final SlotStateCountToIntFunction INSTANCE = new SlotStateCountToIntFunction();

   @Override
   public final int applyAsInt(Object value) {
      Pair pair = (Pair)value;
      return ((PlayerItem)pair.second).getCount();
   }

   private SlotStateCountToIntFunction() {
   }
}
