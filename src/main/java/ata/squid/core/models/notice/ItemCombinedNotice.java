/*
 * A reward notice that changes only its title, to a fixed localized string for combined items.
 */
package ata.squid.core.models.notice;

import ata.common.ActivityUtils;
import ata.squid.kaw.R;

public class ItemCombinedNotice extends RewardNotice {
  @Override
  public CharSequence getTitle() {
    return ActivityUtils.tr(R.string.notice_items_combined);
  }
}
