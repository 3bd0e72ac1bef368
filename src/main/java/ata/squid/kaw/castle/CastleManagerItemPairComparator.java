/*
 * Orders Pairs by the natural order of their first element, an Item, through Item.compareTo; the
 * second elements are ignored, so pairs holding equal items compare as 0.
 */
package ata.squid.kaw.castle;

import android.util.Pair;

import ata.squid.core.models.tech_tree.Item;

import java.util.Comparator;

public final class CastleManagerItemPairComparator implements Comparator {
   public static final CastleManagerItemPairComparator INSTANCE = new CastleManagerItemPairComparator();

   @Override
   public final int compare(Object first, Object second) {
      Pair left = (Pair)first;
      Pair right = (Pair)second;
      return ((Item)left.first).compareTo((Item)right.first);
   }

   private CastleManagerItemPairComparator() {
   }
}
