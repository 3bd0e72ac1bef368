/*
 * Accumulator that adds each Item into a shared CastleManager.Stats through Stats.add, changing
 * the stats object passed as the first argument instead of returning a new one.
 */
package ata.squid.kaw.castle;

import ata.squid.core.models.tech_tree.Item;

import com.annimon.stream.function.BiConsumer;

public final class CastleManagerStatsAddBiConsumer implements BiConsumer {
   public static final CastleManagerStatsAddBiConsumer INSTANCE = new CastleManagerStatsAddBiConsumer();

   @Override
   public final void accept(Object first, Object second) {
      CastleManager.Stats stats = (CastleManager.Stats)first;
      Item item = (Item)second;
      stats.add(item);
   }

   private CastleManagerStatsAddBiConsumer() {
   }
}
