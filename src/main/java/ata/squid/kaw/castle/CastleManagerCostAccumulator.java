/*
 * Adds one SlotState's unapplied gold cost and points cost into a shared Cost, changing that Cost
 * in place.
 */
package ata.squid.kaw.castle;

import com.annimon.stream.function.BiConsumer;

public final class CastleManagerCostAccumulator implements BiConsumer {
   public static final CastleManagerCostAccumulator INSTANCE = new CastleManagerCostAccumulator();

   @Override
   public final void accept(Object first, Object second) {
      CastleManager.Cost cost = (CastleManager.Cost)first;
      SlotState state = (SlotState)second;
      // getUnapplied() must be non-null here; for example, gold 100 plus an unapplied cost of 40
      // leaves gold at 140.
      cost.gold += state.getUnapplied().cost;
      cost.nobility += state.getUnapplied().pointsCost;
   }

   private CastleManagerCostAccumulator() {
   }
}
