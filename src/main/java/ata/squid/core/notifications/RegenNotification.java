/*
 * Builds a fixed notification with no payload. The constructor uses a null message, the current
 * time and server type 200, and starts with one unread item. The title and text come from string
 * resources, there is no tap intent, and preferences use the shared other_notification key.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.common.R;

import java.util.Date;

class RegenNotification extends LocalNotification {
    protected RegenNotification() {
        super(null, new Date(), 200);
        unreadCount = 1;
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_attack_alpha_only : ata.squid.kaw.R.drawable.news_attack;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(ata.squid.kaw.R.string.notification_full_regen);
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
        // Matches the serverType set in the constructor, so the type and the channel lookup use
        // the same code.
        return 200;
    }
}
