/*
 * Orders Pairs by their first element with Item.compareTo, ascending, and the second elements
 * never affect the result; SlotStateLevelDescComparator gives the highest-level-first order
 * instead.
 */
package ata.squid.kaw.castle;

import android.util.Pair;

import ata.squid.core.models.tech_tree.Item;

import java.util.Comparator;

public final class SlotStateItemComparator implements Comparator {
   public static final SlotStateItemComparator INSTANCE = new SlotStateItemComparator();

   @Override
   public final int compare(Object first, Object second) {
      Pair left = (Pair)first;
      Pair right = (Pair)second;
      return ((Item)left.first).compareTo((Item)right.first);
   }

   private SlotStateItemComparator() {
   }
}
