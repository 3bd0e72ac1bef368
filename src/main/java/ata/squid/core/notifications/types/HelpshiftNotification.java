/*
 * Builds a local notification whose body is the incoming message text after emoji conversion,
 * under a fixed translated title. Tapping it opens FeedbackCommonActivity with two boolean extras
 * set, asking it to show the conversation and to launch home. The channel is looked up from the
 * server type given at construction, and the preference key is shared with the other miscellaneous
 * notification types.
 */
package ata.squid.core.notifications.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.squid.common.FeedbackCommonActivity;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.kaw.R;

import java.util.Date;

public class HelpshiftNotification extends LocalNotification {
    public HelpshiftNotification(String message, Date timeNotified, int serverType) {
        super(message, timeNotified, serverType);
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_general_alpha_only :
            R.drawable.news_general;
    }

    @Override
    public Intent getIntent(Context context) {
    	Intent intent = new Intent(context, FeedbackCommonActivity.class);
        // These literal keys must match the keys the receiving activity reads, so renaming one on
        // either side breaks the link.
        intent.putExtra("showConversation", true);
        intent.putExtra("launchHome", true);
    	return intent;
    }

    @Override
    public CharSequence getMessage() {
        return Emoji.convertImageEmojiIfNeeded(message);
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notification_helpshift);
    }

    @Override
    public String getPrefString() {
        return "other_notification";
    }

    @Override
    public int getType() {
        // Fixed type code for this class, independent of the serverType passed to the constructor.
        return 351;
    }

}
