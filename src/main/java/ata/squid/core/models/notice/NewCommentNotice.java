/*
 * Notifies the player of a comment on their wall. The title names the commenter, the description
 * carries the comment text, and the avatar is the commenter's when the payload includes one.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.social.Wall;
import ata.squid.kaw.R;

public class NewCommentNotice extends Notice {
  protected Data data;

  public static class Data extends Model {
    public String username;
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
    // The wall opened is the current player's own, read from the account store when the intent is
    // built, while the title names the commenter.
    Player player = SquidApplication.sharedApplication.accountStore.getPlayer();
    return Wall.viewWall(context, player.userId, player.username, false);
  }

  @Override
  public CharSequence getTitle() {
    return ActivityUtils.tr(R.string.notice_wall_message,
        data.username);
  }

  @Override
  public int getIcon() {
    return R.drawable.news_comments;
  }
}
