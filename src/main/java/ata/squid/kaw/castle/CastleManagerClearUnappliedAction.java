/*
 * Rx action that ignores its Void value and calls clearUnappliedAndSetInUse(null) on the captured
 * SlotState, passing no item.
 */
package ata.squid.kaw.castle;

import rx.functions.Action1;

public final class CastleManagerClearUnappliedAction implements Action1 {
   public final SlotState state;

   @Override
   public final void call(Object value) {
      Void ignored = (Void)value;
      this.state.clearUnappliedAndSetInUse(null);
   }

   public CastleManagerClearUnappliedAction(SlotState state) {
      this.state = state;
   }
}
