/*
 * For each SlotState, calls addDiff on the captured Stats with the unapplied item as the first
 * argument and the in-use item as the second.
 */
package ata.squid.kaw.castle;

import com.annimon.stream.function.Consumer;

public final class CastleManagerStatsDiffConsumer implements Consumer {
   public final CastleManager.Stats stats;

   public CastleManagerStatsDiffConsumer(CastleManager.Stats stats) {
      this.stats = stats;
   }

   @Override
   public final void accept(Object value) {
      SlotState state = (SlotState)value;
      this.stats.addDiff(state.getUnapplied(), state.getInUse());
   }
}
