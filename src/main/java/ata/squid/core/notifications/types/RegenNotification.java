/*
 * Reminder built with no arguments, stamped with the current time and starting with one unread
 * item, whose title and body are fixed translated strings. It uses 200 both as the server type
 * given to the superclass and as its type code, so its channel lookup and getType agree. No tap
 * intent is supplied.
 */
package ata.squid.core.notifications.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.kaw.R;

import java.util.Date;

public class RegenNotification extends LocalNotification {
    public RegenNotification() {
        super(null, new Date(), 200);
        this.unreadCount = 1;
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_attack_alpha_only
            : R.drawable.news_attack;
    }

    @Override
    public CharSequence getMessage() {
        return ActivityUtils.tr(R.string.notification_open_app);
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notification_full_regen);
    }

    @Override
    public Intent getIntent(Context context) {
        return null;
    }

    @Override
    public int getType() {
       return 200;
    }
    
    @Override
    public String getPrefString() {
    	return "other_notification";
    }
}
