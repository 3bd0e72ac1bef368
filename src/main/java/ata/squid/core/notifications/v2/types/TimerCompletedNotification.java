package ata.squid.core.notifications.v2.types;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ata.common.ActivityUtils;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.core.notifications.v2.NotificationChannels;
import ata.squid.kaw.R;

import java.util.Date;

/**
 * Local notification for a finished timer: the title is the caller's message, the body is a fixed
 * localized string, and tapping opens intentUri when one is given.
 */
public class TimerCompletedNotification extends LocalNotification {
    private final String intentUri;
    public TimerCompletedNotification(String message, Date notificationDate, String prefString, String intentUri, int serverType) {
        super(message, notificationDate, prefString, serverType);
        this.intentUri = intentUri;
    }

    @Override
    public CustomChannels getCustomChannel() {
        return NotificationChannels.fromType(serverType);
    }

    @Override
    public CharSequence getMessage() {
        return ActivityUtils.tr(R.string.notification_action_default);
    }

    @Override
    public CharSequence getTitle() {
        return message;
    }

    @Override
    public int getIconRes() {
        return R.drawable.notification_general;
    }

    @Override
    public String getPrefString() {
        // Returns null regardless of the prefString passed to the constructor.
        return null;
    }

    @Override
    public Intent getIntent(Context context) {
        // With no intentUri this returns null, so the notification carries no view action.
        return intentUri != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri)) : null;
    }

    @Override
    public int getType() {
        return 41;
    }
}
