/*
 * Builds a fixed reminder notification with no payload. The constructor passes a null message, the
 * current time and server type 31, and starts with one unread item. The title and text come from
 * string resources, tapping carries no intent, and preferences use the shared other_notification
 * key.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.common.R;

import java.util.Date;

class HuntEventNotification extends LocalNotification {
    protected HuntEventNotification() {
        super(null, new Date(), 31);
        unreadCount = 1;
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_reward_alpha_only : R.drawable.news_reward;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(ata.squid.kaw.R.string.notification_event_reminder);
    }

    @Override
    public CharSequence getMessage() {
        return ActivityUtils.tr(ata.squid.kaw.R.string.notification_open_app);
    }

    @Override
    public CustomChannels getCustomChannel() {
        // The channel is resolved from the serverType 31 set in the constructor, while getType
        // reports 38.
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
        return 38;
    }
}
