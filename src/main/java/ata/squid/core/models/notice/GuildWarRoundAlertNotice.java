/*
 * Presents a guild war round alert as a notice. The title formats the round name into a localized
 * string resource, and the description is the message text. The avatar is the optional group
 * avatar id, and tapping opens the profile of the guild named by guildId.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.kaw.R;

public class GuildWarRoundAlertNotice extends Notice {
  protected Data data;

  public static class Data extends Model {
    public int guildId;
    public String guildWarRoundName;
    public int guildWarRoundId;
    @JsonModel.Optional public Integer groupAvatarId;
    public String message;
  }

  @Override
  public String getDescription() {
    return data.message;
  }

  @Override
  public Integer getGuildAvatarId() {
    return data.groupAvatarId;
  }

  @Override
  public Intent getIntent(Context context) {
    return GuildProfile.viewProfile(data.guildId);
  }

  @Override
  public CharSequence getTitle() {
    return ActivityUtils.tr(R.string.notice_guild_invite,
        data.guildWarRoundName);
  }

  @Override
  public int getIcon() {
    return R.drawable.news_guild_dispatch;
  }
}
