/*
 * Orders Pairs by their Item's level, with the highest level first.
 */
package ata.squid.kaw.castle;

import android.util.Pair;

import ata.squid.core.models.tech_tree.Item;

import java.util.Comparator;

public final class SlotStateLevelDescComparator implements Comparator {
   public static final SlotStateLevelDescComparator INSTANCE = new SlotStateLevelDescComparator();

   @Override
   public final int compare(Object first, Object second) {
      Pair left = (Pair)first;
      Pair right = (Pair)second;
      // The arguments are swapped: with levels 3 and 5, compare returns 5.compareTo(3), which is
      // above 0, so the level-5 pair sorts first.
      return ((Item)right.first).level.compareTo(((Item)left.first).level);
   }

   private SlotStateLevelDescComparator() {
   }
}
