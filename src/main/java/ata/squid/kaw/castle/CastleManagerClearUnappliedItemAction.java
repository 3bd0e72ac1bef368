/*
 * Rx action that ignores its Void value and calls clearUnappliedAndSetInUse with the captured Item
 * on the captured SlotState; CastleManagerClearUnappliedAction makes the same call with null.
 */
package ata.squid.kaw.castle;

import ata.squid.core.models.tech_tree.Item;

import rx.functions.Action1;

public final class CastleManagerClearUnappliedItemAction implements Action1 {
   public final Item item;
   public final SlotState state;

   public CastleManagerClearUnappliedItemAction(SlotState state, Item item) {
      this.state = state;
      this.item = item;
   }

   @Override
   public final void call(Object value) {
      Void ignored = (Void)value;
      this.state.clearUnappliedAndSetInUse(this.item);
   }
}
