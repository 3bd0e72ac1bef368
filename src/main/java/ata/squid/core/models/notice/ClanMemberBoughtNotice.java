/*
 * Notice that another player hired one of the player's clan members. The title names the owner,
 * the description is the server message, and tapping opens the owner's profile by ownerId.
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

public class ClanMemberBoughtNotice extends Notice{
  
  public static class Data extends Model {
    
    public String message;
    
    /**
     * This field is optional, so getAvatar may hand back null.
     */
    @JsonModel.Optional
    public PlayerAvatar playerAvatar;
    
    public int ownerId;
    public String ownerUsername;
  }
  
  protected Data data;

  @Override
  public int getIcon() {
    return R.drawable.news_ally_bought;
  }

  @Override
  public CharSequence getTitle() {
    return ActivityUtils.tr(R.string.notice_hired_by, data.ownerUsername);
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
    return BaseProfile.viewProfile(data.ownerId);
  }
}
