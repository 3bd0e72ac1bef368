/*
 * Registers the captured CastleManager as an observer on each SlotState it receives.
 */
package ata.squid.kaw.castle;

import com.annimon.stream.function.Consumer;

import java.util.Objects;

public final class CastleManagerAddObserverConsumer implements Consumer {
   public final CastleManager manager;

   public CastleManagerAddObserverConsumer(CastleManager manager) {
      this.manager = manager;
   }

   @Override
   public final void accept(Object value) {
      SlotState state = (SlotState)value;
      // Fails with NullPointerException when the manager is null, before addObserver is reached.
      Objects.requireNonNull(this.manager);
      state.addObserver(this.manager);
   }
}
