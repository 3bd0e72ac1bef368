/*
 * Notice of a reward tied to a clan member. The title fills the ally-reward string with
 * memberUsername, the description is the server message, and tapping opens that member's profile.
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

public class ClanMemberRewardNotice extends Notice{
  
  public static class Data extends Model {
    
    public String message;
    
    /**
     * This field is optional, so getAvatar may hand back null.
     */
    @JsonModel.Optional
    public PlayerAvatar playerAvatar;
    
    public int memberId;
    public String memberUsername;
  }
  
  protected Data data;

  @Override
  public int getIcon() {
    return R.drawable.news_ally_bought;
  }

  @Override
  public CharSequence getTitle() {
    return ActivityUtils.tr(R.string.notice_ally_reward, data.memberUsername);
  }

  @Override
  public String getDescription() {
    return data.message;
  }
  
  @Override
  public PlayerAvatar getAvatar() {
    return data.playerAvatar;
  }

  @Override
  public Intent getIntent(Context context) {
    return BaseProfile.viewProfile(data.memberId);
  }
}
