/*
 * Builds a new SlotState for each Slot, pairing it with the Item that the captured map holds under
 * the slot's equipmentLocation.
 */
package ata.squid.kaw.castle;

import ata.squid.core.models.tech_tree.Item;

import com.annimon.stream.function.Function;

import java.util.Map;

public final class CastleManagerSlotStateFunction implements Function {
   public final Map map;

   public CastleManagerSlotStateFunction(Map map) {
      this.map = map;
   }

   @Override
   public final Object apply(Object value) {
      Slot slot = (Slot)value;
      // A location absent from the map yields a SlotState with a null item.
      return new SlotState(slot, (Item)this.map.get(slot.equipmentLocation));
   }
}
