/*
 * Models one purchasable bundle of a targeted offer: its price, how that price is paid, and the
 * items it grants.
 */
package ata.squid.core.models.targeted_offers;

import ata.core.meta.JsonModel.Optional;
import ata.core.meta.Model;

import java.util.List;

public class TargetedOfferBundle extends Model implements Comparable<TargetedOfferBundle>{
  public enum PriceType {
    // PriceType = 0 does not exist
    POINTS (1),
    CASH (2),
    ITEM (3);

    public int value;

    PriceType(int value) {
      this.value = value;
    }
  };

  public int id;
  public int gameId;
  @Optional
  public String tag;

  public int price;
  /**
   * Holds a PriceType.value (1 to 3), not the enum, so compare it against PriceType.X.value.
   */
  public int priceType;
  @Optional
  public Integer priceItemId;

  public List<TargetedOfferBundleItem> offerBundleItems;

  public int sortRank;
  
  @Override
  public int compareTo(TargetedOfferBundle another) {
    // Orders by descending sortRank, so a rank of 5 sorts before 2.
    return another.sortRank - this.sortRank; 
  }
}
