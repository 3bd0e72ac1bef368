/*
 * Turns a map entry from Item to PlayerItem into an android.util.Pair with the Item first and the
 * PlayerItem second, which is the shape CastleManagerItemPairComparator sorts on.
 */
package ata.squid.kaw.castle;

import android.util.Pair;

import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;

import com.annimon.stream.function.Function;

import java.util.Map;

public final class CastleManagerItemPairFunction implements Function {
   public static final CastleManagerItemPairFunction INSTANCE = new CastleManagerItemPairFunction();

   @Override
   public final Object apply(Object value) {
      Map.Entry entry = (Map.Entry)value;
      // The casts throw ClassCastException if keys or values are of other types.
      return new Pair((Item)entry.getKey(), (PlayerItem)entry.getValue());
   }

   private CastleManagerItemPairFunction() {
   }
}
