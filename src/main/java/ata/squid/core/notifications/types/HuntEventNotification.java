/*
 * Reminder notification built with no arguments: it stamps the current time, carries no message
 * text and starts with one unread item. Title and body are both fixed translated strings, and no
 * tap intent is supplied.
 */
package ata.squid.core.notifications.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.kaw.R;

import java.util.Date;

public class HuntEventNotification extends LocalNotification {
    public HuntEventNotification() {
        // The server type 31 given here is what getCustomChannel looks up, while getType reports
        // 38, so the channel and the type code come from different numbers.
        super(null, new Date(), 31);
        this.unreadCount = 1;
    }
    
    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_reward_alpha_only
            : R.drawable.news_reward;
    }

    @Override
    public CharSequence getMessage() {
        return ActivityUtils.tr(R.string.notification_open_app);
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notification_event_reminder);
    }

    @Override
    public Intent getIntent(Context context) {
        // Returns null, so this class attaches no activity to the notification.
        return null;
    }

    @Override
    public int getType() {
        return 38;
    }

    @Override
    public String getPrefString() {
        return "other_notification";
    }
}
