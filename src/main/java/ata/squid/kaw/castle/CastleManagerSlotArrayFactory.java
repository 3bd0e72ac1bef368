/*
 * Array factory that returns a new SlotState array of the requested length, so a stream's toArray
 * yields SlotState[] instead of Object[].
 */
package ata.squid.kaw.castle;

import com.annimon.stream.function.IntFunction;

public final class CastleManagerSlotArrayFactory implements IntFunction {
   public static final CastleManagerSlotArrayFactory INSTANCE = new CastleManagerSlotArrayFactory();

   @Override
   public final Object apply(int size) {
      return new SlotState[size];
   }

   private CastleManagerSlotArrayFactory() {
   }
}
