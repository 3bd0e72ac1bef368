/*
 * Tells the player their referral code was used. The title formats username into a localized
 * string and the description is the message. Tapping opens that user's profile by userId.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.Model;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.kaw.R;

public class ReferralNotice extends Notice {
  protected Data data;

  public static class Data extends Model {
    public int userId;
    public String username;
    public String message;
  }

  @Override
  public String getDescription() {
    return data.message;
  }

  @Override
  public Intent getIntent(Context context) {
    return BaseProfile.viewProfile(data.userId);
  }

  @Override
  public CharSequence getTitle() {
    return ActivityUtils.tr(R.string.notice_referral_used,
        data.username);
  }

  @Override
  public int getIcon() {
    return R.drawable.news_referral;
  }
}
