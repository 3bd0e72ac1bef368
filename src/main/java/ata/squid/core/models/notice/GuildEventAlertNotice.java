/*
 * Guild event notice whose title names the war round from the payload and whose tap opens the
 * guild's profile; the description and avatar come straight from the data.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.kaw.R;

public class GuildEventAlertNotice extends Notice {

    protected Data data;

    public static class Data extends Model {
        public String message;
        public int guildId;
        @JsonModel.Optional
        public Integer groupAvatarId;
        public int guildWarRoundId;
        public String guildWarRoundName;
        @JsonModel.Optional
        public Integer subType;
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
    public CharSequence getTitle() {
        // Only guildWarRoundName feeds the title, so every subType shows the same wording.
        return ActivityUtils.tr( R.string.notice_group_event, data.guildWarRoundName );
    }

    @Override
    public int getIcon() {
        return R.drawable.news_guild_dispatch;
    }

    @Override
    public Intent getIntent(Context c) {
        return GuildProfile.viewProfile( data.guildId );
    }

}
