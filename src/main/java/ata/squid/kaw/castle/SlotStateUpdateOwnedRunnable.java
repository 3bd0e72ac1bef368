/*
 * Runnable that calls updateOwnedItem on the captured SlotState with the captured PlayerItem and
 * Item; unlike SlotStateUpdateOwnedConsumer it takes no per-element input, so each run performs
 * one update.
 */
package ata.squid.kaw.castle;

import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;

public final class SlotStateUpdateOwnedRunnable implements Runnable {
   public final Item item;
   public final PlayerItem playerItem;
   public final SlotState state;

   public SlotStateUpdateOwnedRunnable(SlotState state, PlayerItem playerItem, Item item) {
      this.state = state;
      this.playerItem = playerItem;
      this.item = item;
   }

   @Override
   public final void run() {
      this.state.updateOwnedItem(this.playerItem, this.item);
   }
}
