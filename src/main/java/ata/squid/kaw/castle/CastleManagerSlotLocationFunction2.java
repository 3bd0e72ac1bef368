package ata.squid.kaw.castle;

import com.annimon.stream.function.Function;

/**
 * Same mapping as the other location function: a SlotState goes to its slot's equipment location.
 */
public final class CastleManagerSlotLocationFunction2 implements Function {
   public static final CastleManagerSlotLocationFunction2 INSTANCE = new CastleManagerSlotLocationFunction2();

   @Override
   public final Object apply(Object value) {
      SlotState state = (SlotState)value;
      return state.slot.equipmentLocation;
   }

   private CastleManagerSlotLocationFunction2() {
   }
}
