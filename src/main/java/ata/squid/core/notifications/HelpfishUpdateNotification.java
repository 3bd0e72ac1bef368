/*
 * Builds a local notification that credits a sender by username in its title and shows the message
 * text with image emoji converted where needed. The icon switches to an alpha-only variant when
 * userAlphaOnlyIcon returns true. The notification has no tap intent, keeps its preference under
 * its own key and takes its channel from the server type.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.squid.common.R;

import java.util.Date;

class HelpfishUpdateNotification extends LocalNotification {
    private final String senderUsername;

    public HelpfishUpdateNotification(String message, Date timestamp, String senderUsername, int serverType) {
        super(message, timestamp, serverType);
        this.senderUsername = senderUsername;
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_general_alpha_only : ata.squid.kaw.R.drawable.news_general;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(ata.squid.kaw.R.string.notification_message_received, senderUsername);
    }

    @Override
    public CharSequence getMessage() {
        return Emoji.convertImageEmojiIfNeeded(message);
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
        return "helpfish_update_notification";
    }

    @Override
    public int getType() {
        // The type code is fixed for the class, while the channel still follows the serverType
        // given to the constructor.
        return 4;
    }
}
