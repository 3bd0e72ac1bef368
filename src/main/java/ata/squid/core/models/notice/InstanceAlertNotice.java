/*
 * Builds the display fields for an alert notice from its payload, a group type and a message. The
 * title picks a guild or group boss string by the subtype the group type maps to, the description
 * is the message as sent, the icon is fixed, and no intent is returned.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.kaw.R;

public class InstanceAlertNotice extends Notice {
    public static class Data extends Model {
        @JsonModel.Optional
        public int groupType = 1;
        public String message;
    }

    protected Data data;

    @Override
    public CharSequence getTitle() {
        Notice.InstanceSubtype groupType = Notice.InstanceSubtype.fromInt(data.groupType);
        // Every subtype other than guild falls through to the group boss title.
        return groupType == Notice.InstanceSubtype.INSTANCE_GUILD ?
                ActivityUtils.tr(R.string.notice_guild_boss) :
                ActivityUtils.tr(R.string.notice_group_boss);
    }

    @Override
    public String getDescription() {
        return data.message;
    }

    @Override
    public int getIcon() {
        return R.drawable.news_instance_alert;
    }

    @Override
    public Intent getIntent(Context context) {
        return null;
    }

}
