/*
 * Turns a server message into a notification whose title is the message text itself and whose body
 * is a fixed default-action string. When the server supplied a URI, tapping opens it with
 * ACTION_VIEW; otherwise there is no intent.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ata.common.ActivityUtils;
import ata.squid.common.R;

import java.util.Date;

class MessageNotification extends LocalNotification {
    private final String intentUri;

    public MessageNotification(String message, Date timestamp, String senderUsername, String intentUri, int serverType) {
        // Unlike the other notifications here, this one passes the sender's username to the
        // four-argument base constructor.
        super(message, timestamp, senderUsername, serverType);
        this.intentUri = intentUri;
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_general_alpha_only : ata.squid.kaw.R.drawable.news_general;
    }

    @Override
    public CharSequence getTitle() { return message; }

    @Override
    public CharSequence getMessage() {
        return ActivityUtils.tr(ata.squid.kaw.R.string.notification_action_default);
    }

    @Override
    public Intent getIntent(Context context) {
        // A null URI gives a null intent, so tapping this notification leads nowhere.
        if (intentUri != null) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
        } else {
            return null;
        }
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

    @Override
    public String getPrefString() {
        return "other_notification";
    }

    @Override
    public int getType() {
        return 31;
    }
}
