/*
 * Group- or guild-mission alert notice built from a server payload. Two decoded integers pick the
 * title: groupType chooses guild versus group wording, and subType chooses the specific guild-boss
 * event. getIntent checks account state against server time. It opens the party screen during an
 * active guild-boss window, or the mission status screen for a matching ongoing instance, and
 * otherwise returns null.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.common.groupmission.GroupMissionStatusCommonActivity;
import ata.squid.common.party.PartyCommonActivity;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.kaw.R;

public class GroupMissionAlertNotice extends Notice {

    protected Data data;

    public enum InstanceAlertSubtype {
        UNKNOWN,
        INITIATED,
        STARTED,
        COMPLETED_WITH_PARTICIPATION,
        RARE_DROP,
        FORFEIT,
        ITEM_REFUND,
        MOVED_FORWARD,
        EXTENDED;

        /**
         * Maps a wire integer to a subtype by ordinal, so the enum order must match the payload's
         * numbering. Null, negative or too-large values fall back to UNKNOWN: 4 gives RARE_DROP,
         * and 9 or -1 give UNKNOWN.
         */
        public static InstanceAlertSubtype fromInt(Integer i) {
            if( i == null ) {
                return UNKNOWN;
            }

            try {
                InstanceAlertSubtype[] values = InstanceAlertSubtype.values();
                return values[i];
            }
            catch( IndexOutOfBoundsException e ) {
                return UNKNOWN;
            }
        }
    }

    public static class Data extends Model {
        public String message;
        @JsonModel.Optional
        public Integer groupMissionId;
        @JsonModel.Optional
        public Integer instanceId;
        /**
         * Defaults to 1 when the payload omits it; getTitle decodes it through
         * InstanceSubtype.fromInt.
         */
        @JsonModel.Optional
        public int groupType = 1;
        /**
         * An absent subType decodes to UNKNOWN, which getTitle renders as the plain guild-boss
         * title.
         */
        @JsonModel.Optional
        public int subType = InstanceAlertSubtype.UNKNOWN.ordinal();
    }

    @Override
    public String getDescription() {
        return data.message;
    }

    @Override
    public Integer getGroupMissionId() {
        return data.groupMissionId;
    }

    @Override
    public CharSequence getTitle() {
        if( InstanceSubtype.fromInt( data.groupType ) == InstanceSubtype.INSTANCE_GUILD ) {
            // Only guild-type alerts get a per-event title; ITEM_REFUND, MOVED_FORWARD, EXTENDED
            // and UNKNOWN all fall to the plain guild-boss string.
            switch( InstanceAlertSubtype.fromInt( data.subType ) ) {
                case INITIATED:
                    return ActivityUtils.tr( R.string.notice_guild_boss_initiated );
                case STARTED:
                    return ActivityUtils.tr( R.string.notice_guild_boss_started );
                case COMPLETED_WITH_PARTICIPATION:
                    return ActivityUtils.tr( R.string.notice_guild_boss_completed );
                case RARE_DROP:
                    return ActivityUtils.tr( R.string.notice_guild_boss_rare_drop );
                case FORFEIT:
                    return ActivityUtils.tr( R.string.notice_guild_boss_forfeit );
                default:
                    return ActivityUtils.tr( R.string.notice_guild_boss );
            }
        }
        else {
            return ActivityUtils.tr( R.string.notice_group_boss );
        }
    }

    @Override
    public int getIcon() {
        return R.drawable.news_instance_alert;
    }

    @Override
    public Intent getIntent(Context c) {

        GuildInfo guildInfo = null;
        // The assignment inside the condition fetches guild info once; guildMission is true only
        // when the player has guild info whose instance mission type is 2.
        boolean guildMission = (guildInfo = core.accountStore.getGuildInfo()) != null && guildInfo.instanceGroupMissionType == 2;

        // Server time is used so the comparisons below line up with the server-set start and end
        // values.
        long current = core.getCurrentServerTime();
        //already in guild boss battle
        if( guildMission && guildInfo.instanceStateStart <= current && current <= guildInfo.instanceStateEnd ) {
            Intent intent = ActivityUtils.appIntent( PartyCommonActivity.class );
            intent.putExtra( "instance_id", guildInfo.instanceId );
            intent.putExtra( "group_id", guildInfo.guildId );
            return intent;
        }

        GroupMissionInstance instance;
        // Keeps the ongoing group mission instance only when its id matches the notice's instance
        // id.
        if( (instance = core.accountStore.getOngoingGroupMissionInstance()) == null || instance.id != data.instanceId ) {
            instance = null;
        }

        GroupMissionInstance instance2;
        // Prefers the matching global mission instance; when none matches, it falls back to the
        // group instance from above, which may be null.
        if( (instance2 = core.accountStore.getOngoingGlobalMissionInstance()) == null || instance2.id != data.instanceId ) {
            instance2 = instance;
        }
        // The status screen opens only while the chosen instance is running, with both ends
        // inclusive; a finished or unmatched instance gives no intent.
        if( instance2 != null && instance2.startDate <= current && current <= instance2.endDate ) {
            Intent intent = ActivityUtils.appIntent( GroupMissionStatusCommonActivity.class );
            intent.putExtra( "instance_id", data.instanceId );
            return intent;
        }

        // Reached when neither the guild-boss window nor a matching running instance applies.
        return null;
    }
}
