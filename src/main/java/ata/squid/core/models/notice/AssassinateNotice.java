/*
 * Assassination notice that reuses the espionage data and behaviour and changes only the icon and
 * title.
 */
package ata.squid.core.models.notice;

import ata.common.ActivityUtils;
import ata.squid.kaw.R;

public class AssassinateNotice extends EspionageNotice {

  @Override
  public int getIcon() {
    return R.drawable.news_assassinate;
  }
  
  @Override
  public CharSequence getTitle() {
    // When won is true, the failure string naming the attacker is used; otherwise the success
    // string, which takes no name.
    if (data.won) {
      return ActivityUtils.tr(R.string.notice_assassinate_fail, data.attackerUsername);
    } else {
      return ActivityUtils.tr(R.string.notice_assassinate_success);
    }
  }
}
