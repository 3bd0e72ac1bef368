/*
 * Converts an Integer-to-Integer map entry into an androidx Pair of its key and value.
 */
package ata.squid.kaw.castle;

import androidx.core.util.Pair;

import com.annimon.stream.function.Function;

import java.util.Map;

public final class UpgradeBreakdownAdapterEntryToPairFunction implements Function {
   public static final UpgradeBreakdownAdapterEntryToPairFunction INSTANCE = new UpgradeBreakdownAdapterEntryToPairFunction();

   @Override
   public final Object apply(Object value) {
      Map.Entry entry = (Map.Entry)value;
      // Uses androidx.core.util.Pair, which the other UpgradeBreakdown functions cast to; an
      // android.util.Pair here would make those casts throw ClassCastException.
      return new Pair((Integer)entry.getKey(), (Integer)entry.getValue());
   }

   private UpgradeBreakdownAdapterEntryToPairFunction() {
   }
}
