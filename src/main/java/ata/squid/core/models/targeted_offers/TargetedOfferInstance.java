/*
 * Models one scheduled run of a targeted offer, carrying its display settings and the bundles and
 * store products it sells; instances order by descending sortRank.
 */
package ata.squid.core.models.targeted_offers;

import ata.core.ATAApplication;
import ata.core.meta.JsonModel.Optional;
import ata.core.meta.Model;

import java.util.List;

@SuppressWarnings("serial")
public class TargetedOfferInstance extends Model implements Comparable<TargetedOfferInstance>{
  public int id;
  public int offerId;
  public long startDate;
  public long endDate;
  public int gameId;
  
  public int sortRank;
  public boolean isNewInstance;
  public TargetedOfferDisplayProperties displayProperties; 
  
  @Optional
  public List<TargetedOfferBundle> offerBundles;
  @Optional
  public List<TargetedOfferBundleIAP> offerBundlesIap;

  /**
   * A zero date leaves that side unbounded, and both bounds are inclusive against server time:
   * with start 100 and end 200, times 100 through 200 are active and 201 is not.
   */
  public boolean isOfferActive() {
    ATAApplication app = ATAApplication.sharedApplication;
    boolean startDateIsValid = (startDate == 0 || startDate <= app.getCurrentServerTime());
    boolean endDateIsValid = (endDate == 0 || endDate >= app.getCurrentServerTime());
    return startDateIsValid && endDateIsValid;
  }

  @Override
  public int compareTo(TargetedOfferInstance another) {
    return another.sortRank - this.sortRank; 
  }
}
