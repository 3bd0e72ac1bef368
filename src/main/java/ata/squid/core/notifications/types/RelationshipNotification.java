/*
 * Shows a server-supplied message as the title of a notification whose body is a fixed translated
 * prompt to open the app. It reuses the follower icons, files under the shared miscellaneous
 * preference key and attaches no tap intent. Its channel follows the server type passed in, while
 * getType always reports 11.
 */
package ata.squid.core.notifications.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.kaw.R;

import java.util.Date;

public class RelationshipNotification extends LocalNotification {
    public RelationshipNotification(String message, Date timeNotified, int serverType) {
        super(message, timeNotified, serverType);
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

    @Override
    public int getIconRes(){
        return userAlphaOnlyIcon() ? R.drawable.news_new_follower_alpha_only :
            R.drawable.news_new_follower;
    }

    @Override
    public CharSequence getMessage() {
        return ActivityUtils.tr(R.string.notification_open_app);
    }

    @Override
    public CharSequence getTitle() {
        // The raw server text is returned unchanged, without the emoji conversion the private
        // message type applies to its body.
        return message;
    }

    @Override
    public Intent getIntent(Context context) {
        return null;
    }

    @Override
    public int getType() {
        return 11;
    }
    
    @Override
    public String getPrefString() {
        return "other_notification";
    }
}
