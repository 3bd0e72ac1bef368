/*
 * Reports a relationship breakup with a fixed localized title, the general icon and the message as
 * its description. The avatar is the optional one from the payload, and tapping opens the profile
 * of requester_id.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.kaw.R;

public class RelationshipBreakupNotice extends Notice {
  protected Data data;

  public static class Data extends Model {
    public int requester_id;
    /**
     * Optional, so getAvatar returns null when the payload omits it.
     */
    @JsonModel.Optional public PlayerAvatar playerAvatar;
    public String message;
  }

  @Override
  public PlayerAvatar getAvatar() {
    return data.playerAvatar;
  }

  @Override
  public String getDescription() {
    return data.message;
  }

  @Override
  public Intent getIntent(Context context) {
    // requester_id is the only user id in this payload, so it is the profile that opens.
    return BaseProfile.viewProfile(data.requester_id);
  }

  @Override
  public CharSequence getTitle() {
    return ActivityUtils.tr(R.string.notice_relationship_breakup);
  }

  @Override
  public int getIcon() {
    return R.drawable.news_general;
  }
}
