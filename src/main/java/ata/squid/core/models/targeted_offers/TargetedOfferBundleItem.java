/*
 * Models one item granted by an offer bundle, typed by an int that ItemType maps back to an enum,
 * with two orderings: compareTo by descending sortRank and sortByItemPriority by descending
 * itemPriority.
 */
package ata.squid.core.models.targeted_offers;

import ata.core.meta.Model;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TargetedOfferBundleItem extends Model implements Comparable<TargetedOfferBundleItem>{
  public enum ItemType {
    ITEM (0),
    POINTS (1),
    PET (2),
    PET_SKIN(3);
    
    public int value;

    ItemType(int value) {
      this.value = value;
    }
    
    /**
     * Any value outside 0 to 3 yields null, so callers must check for null before switching on the
     * result.
     */
    public static ItemType fromInt(int value) {
      switch (value) {
        case 0:
          return ITEM;
        case 1:
          return POINTS;
        case 2:
          return PET;
        case 3:
          return PET_SKIN;
        default:
          return null;
      }
    }
  };
  
  public int itemId;
  public int count;
  public int itemPriority;
  public int itemType;
  public int sortRank;
  public int gameId;
  
  public TargetedOfferBundleItem() {
    
  }
  
  /**
   * Sorts the list in place, highest itemPriority first; Collections.sort is stable, so equal
   * priorities keep their prior relative order.
   */
  public static void sortByItemPriority(List<TargetedOfferBundleItem> bundleItems) {
    Collections.sort(bundleItems, new Comparator<TargetedOfferBundleItem>() {
          @Override
          public int compare(TargetedOfferBundleItem lhs, TargetedOfferBundleItem rhs) {
            return Integer.compare(rhs.itemPriority, lhs.itemPriority);
          }
        });
  }
  
  /**
   * Leaves sortRank and gameId at 0.
   */
  public TargetedOfferBundleItem(int itemId, int count, int itemPriority, int itemType) {
    this.itemId = itemId;
    this.count = count;
    this.itemPriority = itemPriority;
    this.itemType = itemType;
  }

  @Override
  public int compareTo(TargetedOfferBundleItem another) {
    return another.sortRank - this.sortRank; 
  }
}
