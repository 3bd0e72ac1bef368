/*
 * Consumer that passes the captured SlotState to setSlotState on each ItemsAdapter it receives, so
 * one state can be pushed to several adapters.
 */
package ata.squid.kaw.castle;

import com.annimon.stream.function.Consumer;

public final class CastleActivitySetSlotStateConsumer implements Consumer {
   public final SlotState state;

   @Override
   public final void accept(Object adapter) {
      ((ItemsAdapter)adapter).setSlotState(this.state);
   }

   public CastleActivitySetSlotStateConsumer(SlotState state) {
      this.state = state;
   }
}
