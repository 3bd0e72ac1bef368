/*
 * Captures a SlotState, a PlayerItem and an Item, then for each IntPair it receives calls
 * updateOwnedEntry with the captured items and that IntPair.
 */
package ata.squid.kaw.castle;

import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;

import com.annimon.stream.IntPair;
import com.annimon.stream.function.Consumer;

public final class SlotStateUpdateOwnedConsumer implements Consumer {
   public final Item item;
   public final PlayerItem playerItem;
   public final SlotState state;

   /**
    * Constructor arguments come in the order state, playerItem, item, while updateOwnedEntry takes
    * the player item first and the item second.
    */
   public SlotStateUpdateOwnedConsumer(SlotState state, PlayerItem playerItem, Item item) {
      this.state = state;
      this.playerItem = playerItem;
      this.item = item;
   }

   @Override
   public final void accept(Object pair) {
      this.state.updateOwnedEntry(this.playerItem, this.item, (IntPair)pair);
   }
}
