/*
 * Wraps a server message whose text becomes the notification title, under a fixed translated body
 * line. An optional URI string stored at construction becomes a view intent when the notification
 * is tapped. The batch id is only forwarded to the superclass constructor.
 */
package ata.squid.core.notifications.types;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ata.common.ActivityUtils;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.kaw.R;

import java.util.Date;

public class MessageNotification extends LocalNotification {

	/**
	 * May be null, in which case getIntent returns null.
	 */
	private final String intentUri;

	public MessageNotification(String message, Date timeNotified, String batchId, String intentUri, int serverType) {
        super(message, timeNotified, batchId, serverType);
        this.intentUri = intentUri;
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_general_alpha_only : R.drawable.news_general;
    }

    @Override
    public Intent getIntent(Context context) {
        Intent intent = null;
        // Without a URI there is nothing to open, so null is returned; a URI string such as an
        // https address is instead parsed and opened with ACTION_VIEW by whichever app handles it.
        if(intentUri != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
        }
        return intent;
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
	public String getPrefString() {
        return "other_notification";
    }
	
	@Override
	public int getType() {
	    return 31;
	}

}
