/*
 * Guild alert notice decoded from a server payload whose integer subType indexes
 * GuildAlertNoticeSubtype by ordinal. The subtype selects a localized title, mostly formatted with
 * the guild name, and flags VIP grant or revoke alerts as gold-pass. Tapping opens the guild's
 * profile, and an enemy guild avatar, when present, replaces the guild's own.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.util.DebugLog;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.kaw.R;

public class GuildAlertNotice extends Notice {

    protected Data data;

    /**
     * Order matters: subType is matched against these ordinals, so inserting or reordering
     * constants changes how existing alerts decode.
     */
    public enum GuildAlertNoticeSubtype {
        GENERIC,
        ACCEPTANCE,
        REJECTION,
        DISBAND,
        DROPPED,
        MUTED,
        END_MUTED,
        RANK_CHANGE,
        WAR_DECLARED,
        WAR_ACCEPTED,
        WAR_VOTE_FOR,
        WAR_VOTE_TIMED_OUT,
        WAR_VOTE_AGAINST,
        WAR_LOST,
        WAR_WON,
        WAR_FORFEIT,
        VIP_GRANTED,
        VIP_REVOKED
    }

    public static class Data extends Model {
        public String message;
        public int guildId;
        public String guildName;
        @JsonModel.Optional
        public Integer groupAvatarId;
        @JsonModel.Optional
        public Integer enemyGroupAvatarId;
        /**
         * Stored as a raw ordinal; getTitle and isGoldPass each interpret it on their own.
         */
        public int subType = GuildAlertNoticeSubtype.GENERIC.ordinal();

    }

    @Override
    public String getDescription() {
        return data.message;
    }

    @Override
    public Integer getGuildAvatarId() {
        // An alert carrying an enemy avatar shows it instead of the guild's own; both may be null.
        if( data.enemyGroupAvatarId != null ) {
            return data.enemyGroupAvatarId;
        }
        return data.groupAvatarId;
    }

    @Override
    public boolean isGoldPass() {
        // Compares ordinals directly, so an out-of-range subType simply yields false.
        return GuildAlertNoticeSubtype.VIP_GRANTED.ordinal() == data.subType
                || GuildAlertNoticeSubtype.VIP_REVOKED.ordinal() == data.subType;
    }


    @Override
    public CharSequence getTitle() {
        try {
            // values()[subType] throws for a negative or too-large subType, and the catch below
            // turns that into the generic title. For example, subType 8 is WAR_DECLARED, which has
            // no case here and also gets the generic title.
            switch( GuildAlertNoticeSubtype.values()[data.subType] ) {
                case ACCEPTANCE:
                    return ActivityUtils.tr( R.string.notice_guild_join_accepted, data.guildName );
                case REJECTION:
                    return ActivityUtils.tr( R.string.notice_guild_join_rejected, data.guildName );
                case DISBAND:
                    return ActivityUtils.tr( R.string.notice_guild_disband, data.guildName );
                case DROPPED:
                    return ActivityUtils.tr( R.string.notice_guild_dropped, data.guildName );
                case MUTED:
                    return ActivityUtils.tr( R.string.notice_guild_mute, data.guildName );
                case END_MUTED:
                    // END_MUTED reuses the mute string, so mute and unmute alerts share one title.
                    return ActivityUtils.tr( R.string.notice_guild_mute, data.guildName );
                case RANK_CHANGE:
                    return ActivityUtils.tr( R.string.notice_guild_rank_edit, data.guildName );
                case VIP_GRANTED:
                    return ActivityUtils.tr( R.string.notice_vip_granted );
                case VIP_REVOKED:
                    return ActivityUtils.tr( R.string.notice_vip_revoked );
                default:
                    return ActivityUtils.tr( R.string.notice_guild_generic, data.guildName );
            }
        }
        catch(ArrayIndexOutOfBoundsException e) {
            DebugLog.e("Error indexing GuildAlertNotice subtype");
            return ActivityUtils.tr( R.string.notice_guild_generic, data.guildName );
        }
    }

    @Override
    public int getIcon() {
        return R.drawable.news_guild_dispatch;
    }

    @Override
    public Intent getIntent(Context c) {
        // Every subtype, VIP alerts included, opens the profile for the payload's guildId.
        return GuildProfile.viewProfile( data.guildId );
    }
}
