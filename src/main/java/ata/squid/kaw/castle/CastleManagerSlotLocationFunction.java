/*
 * Maps a SlotState to its slot's equipmentLocation; a null state or null slot throws
 * NullPointerException. SlotEquipmentLocationFunction reads the same field from a bare Slot.
 */
package ata.squid.kaw.castle;

import com.annimon.stream.function.Function;

public final class CastleManagerSlotLocationFunction implements Function {
   public static final CastleManagerSlotLocationFunction INSTANCE = new CastleManagerSlotLocationFunction();

   @Override
   public final Object apply(Object value) {
      SlotState state = (SlotState)value;
      return state.slot.equipmentLocation;
   }

   private CastleManagerSlotLocationFunction() {
   }
}
