/*
 * Builds the display fields for a notice that someone is in an instance, from a group type and a
 * message. The title names a guildmate or a friend by the subtype the group type maps to, the
 * description is the message as sent, the icon is fixed, and no intent is returned.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.kaw.R;

public class InstanceMessageNotice extends Notice {
    public static class Data extends Model {
        @JsonModel.Optional
        public int groupType = 1;
        public String message;
    }

    protected Data data;

    @Override
    public CharSequence getTitle() {
        Notice.InstanceSubtype groupType = Notice.InstanceSubtype.fromInt(data.groupType);
        // Every subtype other than guild falls through to the friend title.
        return groupType == Notice.InstanceSubtype.INSTANCE_GUILD ?
                ActivityUtils.tr(R.string.notice_guildmate_in_instance) :
                ActivityUtils.tr(R.string.notice_friend_in_instance);
    }

    @Override
    public String getDescription() {
        return data.message;
    }

    @Override
    public int getIcon() {
        return R.drawable.news_instance_user_action;
    }

    @Override
    public Intent getIntent(Context context) {
        return null;
    }

}
