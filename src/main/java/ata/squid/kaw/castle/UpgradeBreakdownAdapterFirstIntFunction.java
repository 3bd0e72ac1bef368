/*
 * Extracts the Integer from an androidx Pair's first slot and drops the second; it expects
 * androidx.core.util.Pair, so an android.util.Pair fails the cast.
 */
package ata.squid.kaw.castle;

import androidx.core.util.Pair;

import com.annimon.stream.function.Function;

public final class UpgradeBreakdownAdapterFirstIntFunction implements Function {
   public static final UpgradeBreakdownAdapterFirstIntFunction INSTANCE = new UpgradeBreakdownAdapterFirstIntFunction();

   @Override
   public final Object apply(Object pair) {
      return (Integer)((Pair)pair).first;
   }

   private UpgradeBreakdownAdapterFirstIntFunction() {
   }
}
