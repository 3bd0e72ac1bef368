/*
 * Links a store product id to a targeted offer, with an optional tag; instances order by
 * descending sortRank, so rank 5 comes before rank 2.
 */
package ata.squid.core.models.targeted_offers;

import ata.core.meta.JsonModel.Optional;
import ata.core.meta.Model;

public class TargetedOfferBundleIAP extends Model implements Comparable<TargetedOfferBundleIAP> {
  public int id;
  public int gameId;

  public String productId;
  @Optional
  public String tag;
  public int sortRank;

  @Override
  public int compareTo(TargetedOfferBundleIAP another) {
    return another.sortRank - this.sortRank;
  }
}
