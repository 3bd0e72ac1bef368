/*
 * Guild notice about a player action, such as a join request, decoded from a payload with a
 * username, user id and optional avatars. A bounds-checked subType selects both the title and the
 * destination. Join requests open the applicants screen for the player's own guild, and every
 * other subtype opens the sender's profile. An enemy guild avatar, when present, wins over the
 * guild avatar.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.common.guild.GuildApplicantsCommonActivity;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.kaw.R;

public class GuildMessageNotice extends Notice {

    public enum GuildMessageNoticeSubtype {
        GENERIC,
        JOIN_REQUEST
    }

    protected Data data;

    public static class Data extends Model {
        public String message;
        public String username;
        public int userId;
        @JsonModel.Optional
        public PlayerAvatar playerAvatar;
        @JsonModel.Optional
        public Integer groupAvatarId;
        @JsonModel.Optional
        public Integer enemyGroupAvatarId;
        /**
         * Absent subType means GENERIC; an out-of-range value is taken as GENERIC too.
         */
        public int subType = GuildMessageNoticeSubtype.GENERIC.ordinal();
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
    public Integer getGuildAvatarId() {
        // Same precedence as GuildAlertNotice: the enemy avatar is shown when present, otherwise
        // the guild avatar, which may be null.
        if( data.enemyGroupAvatarId != null ) {
            return data.enemyGroupAvatarId;
        }
        return data.groupAvatarId;
    }

    @Override
    public CharSequence getTitle() {
        // The range check avoids the exception that GuildAlertNotice catches; out-of-range values
        // such as 2 or -1 are treated as GENERIC.
        switch( data.subType >= 0 && data.subType < GuildMessageNoticeSubtype.values().length ? GuildMessageNoticeSubtype.values()[data.subType] : GuildMessageNoticeSubtype.GENERIC ) {
            case JOIN_REQUEST:
                return ActivityUtils.tr( R.string.notice_guild_join_request, data.username );
            default:
                return ActivityUtils.tr( R.string.notice_guild_generic, data.username );
        }
    }

    @Override
    public int getIcon() {
        return R.drawable.news_guild_user_action;
    }

    @Override
    public Intent getIntent(Context c) {
        switch( data.subType >= 0 && data.subType < GuildMessageNoticeSubtype.values().length ? GuildMessageNoticeSubtype.values()[data.subType] : GuildMessageNoticeSubtype.GENERIC ) {
            case JOIN_REQUEST:
                // The guild id comes from the player's current account info, not from the notice
                // payload.
                GuildInfo guildInfo = core.accountStore.getGuildInfo();
                Intent intent = ActivityUtils.appIntent( GuildApplicantsCommonActivity.class );
                intent.putExtra( "guild_id", guildInfo.guildId );
                return intent;
        }
        // Reached for GENERIC and any other subtype, since the switch has no default branch.
        return BaseProfile.viewProfile( data.userId );
    }
}
