/*
 * Notice about another player's activity in a group mission. The description and mission id come
 * straight from the payload, groupType chooses guildmate or friend wording for the title, and no
 * intent is offered.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.kaw.R;

public class GroupMissionMessageNotice extends Notice {

    protected Data data;

    public static class Data extends Model {
        public String message;
        @JsonModel.Optional
        public Integer groupMissionId;
        /**
         * Defaults to 1 when absent; only a value that InstanceSubtype.fromInt maps to
         * INSTANCE_GUILD switches the title to guildmate wording.
         */
        @JsonModel.Optional
        public int groupType = 1;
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
            return ActivityUtils.tr( R.string.notice_guildmate_in_instance );
        }
        else {
            return ActivityUtils.tr( R.string.notice_friend_in_instance );
        }
    }

    @Override
    public int getIcon() {
        return R.drawable.news_instance_user_action;
    }

    @Override
    public Intent getIntent(Context c) {
        return null;
    }
}
