/*
 * Turns a map entry from an Integer key to a List of Pairs into a Pair of that key and the list
 * sorted by item level, highest first.
 */
package ata.squid.kaw.castle;

import android.util.Pair;

import com.annimon.stream.function.Function;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SlotStateSortEntryFunction implements Function {
   public static final SlotStateSortEntryFunction INSTANCE = new SlotStateSortEntryFunction();

   @Override
   public final Object apply(Object value) {
      Map.Entry entry = (Map.Entry)value;
      List items = (List)entry.getValue();
      // The sort is in place, so the list inside the source map is reordered as well; the returned
      // Pair holds that same list.
      Collections.sort(items, SlotStateLevelDescComparator.INSTANCE);
      return new Pair((Integer)entry.getKey(), items);
   }

   private SlotStateSortEntryFunction() {
   }
}
