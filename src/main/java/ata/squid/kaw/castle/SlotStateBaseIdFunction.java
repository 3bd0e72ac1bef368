/*
 * Maps a Pair whose first element is an Item to that item's baseId and ignores the second element;
 * a null pair or null item throws NullPointerException.
 */
package ata.squid.kaw.castle;

import android.util.Pair;

import ata.squid.core.models.tech_tree.Item;

import com.annimon.stream.function.Function;

public final class SlotStateBaseIdFunction implements Function {
   public static final SlotStateBaseIdFunction INSTANCE = new SlotStateBaseIdFunction();

   @Override
   public final Object apply(Object value) {
      Pair pair = (Pair)value;
      return ((Item)pair.first).baseId;
   }

   private SlotStateBaseIdFunction() {
   }
}
