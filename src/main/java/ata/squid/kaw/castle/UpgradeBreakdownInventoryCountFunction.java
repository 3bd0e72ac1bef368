/*
 * Maps an item id to that item's inventory count in the activity's account store and returns it as
 * a boxed Integer.
 */
package ata.squid.kaw.castle;

import ata.squid.core.models.player.PlayerItem;

import com.annimon.stream.function.Function;

public final class UpgradeBreakdownInventoryCountFunction implements Function {
   public final UpgradeBreakdownCastleItemActivity activity;

   public UpgradeBreakdownInventoryCountFunction(UpgradeBreakdownCastleItemActivity activity) {
      this.activity = activity;
   }

   @Override
   public final Object apply(Object itemId) {
      PlayerItem item = this.activity.core.accountStore.getInventory().getItem((Integer)itemId);
      int count;
      // An id not found in the inventory yields 0 rather than null, so later count comparisons
      // such as UpgradeBreakdownEnoughCountPredicate can unbox the result without meeting a null.
      if (item != null) {
         count = item.getInventoryCount();
      } else {
         count = 0;
      }

      return count;
   }
}
