/*
 * Shows a server-supplied message as the title, with a fixed open-app prompt as the body. It has
 * no tap intent, uses the shared other_notification preference key and takes its channel from the
 * given server type.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.common.R;

import java.util.Date;

class RelationshipNotification extends LocalNotification {

    public RelationshipNotification(String message, Date timestamp, int serverType) {
        super(message, timestamp, serverType);
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_new_follower_alpha_only : ata.squid.kaw.R.drawable.news_new_follower;
    }

    @Override
    public CharSequence getTitle() {
        return message;
    }

    @Override
    public CharSequence getMessage() {
        return ActivityUtils.tr(ata.squid.kaw.R.string.notification_open_app);
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

    @Override
    public Intent getIntent(Context context) {
        return null;
    }

    @Override
    public String getPrefString() {
        return "other_notification";
    }

    @Override
    public int getType() {
        // Fixed for the class; the serverType argument can differ from it and only drives
        // getCustomChannel.
        return 11;
    }
}
