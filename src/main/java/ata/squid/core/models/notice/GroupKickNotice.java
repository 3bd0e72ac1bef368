/*
 * Notice that the player was removed from a group. It shows the chat icon, a fixed title and the
 * server message, and getIntent returns null, so tapping it opens nothing.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.Model;
import ata.squid.kaw.R;

public class GroupKickNotice extends Notice {

  public static class Data extends Model {
    public int userId;
    public int groupId;
    public String message;
  }

  private Data data;

  @Override
  public int getIcon() {
    return R.drawable.icon_notif_chat;
  }

  @Override
  public CharSequence getTitle() {
    return ActivityUtils.tr(R.string.notice_group_kick);
  }

  @Override
  public String getDescription() {
    return data.message;
  }

  @Override
  public Intent getIntent(Context context) {
    return null;
  }

}
