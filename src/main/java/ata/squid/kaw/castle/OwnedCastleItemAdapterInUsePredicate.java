/*
 * Passes an IntPair when its second element, an Item, is in use according to the SlotState held by
 * the adapter's activity; the int first element is not read.
 */
package ata.squid.kaw.castle;

import ata.squid.core.models.tech_tree.Item;

import com.annimon.stream.IntPair;
import com.annimon.stream.function.Predicate;

public final class OwnedCastleItemAdapterInUsePredicate implements Predicate {
   public final OwnedCastleItemDetailsActivity.Adapter adapter;

   public OwnedCastleItemAdapterInUsePredicate(OwnedCastleItemDetailsActivity.Adapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public final boolean test(Object pair) {
      // slotState is read on each test, so the result follows the state as it is at filtering
      // time.
      return this.adapter
         .activity
         .slotState
         .isInUse((Item)((IntPair)pair).getSecond());
   }
}
