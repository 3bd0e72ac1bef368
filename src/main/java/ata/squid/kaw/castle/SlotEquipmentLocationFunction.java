/*
 * Maps a Slot to its equipmentLocation, which is the same key CastleManagerSlotStateFunction uses
 * to look up a slot's item.
 */
package ata.squid.kaw.castle;

import com.annimon.stream.function.Function;

public final class SlotEquipmentLocationFunction implements Function {
   public static final SlotEquipmentLocationFunction INSTANCE = new SlotEquipmentLocationFunction();

   @Override
   public final Object apply(Object slot) {
      return ((Slot)slot).equipmentLocation;
   }

   private SlotEquipmentLocationFunction() {
   }
}
