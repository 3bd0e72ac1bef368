/*
 * Tells the player that a friend request was accepted. The title formats the new friend's username
 * into a localized string and the description is the message. Tapping opens that user's profile by
 * userId.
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

public class NewFriendNotice extends Notice {
  protected Data data;

  public static class Data extends Model {
    public int userId;
    public String username;
    /**
     * Optional; when it is absent, getAvatar returns null and the notice shows no player avatar.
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
    return BaseProfile.viewProfile(data.userId);
  }

  @Override
  public CharSequence getTitle() {
    return ActivityUtils.tr(R.string.notice_friend_request_accepted,
        data.username);
  }

  @Override
  public int getIcon() {
    return R.drawable.news_new_friend;
  }
}
