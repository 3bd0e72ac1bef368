/*
 * Defines a notification for being attacked. Its title is the message text the server sent, and
 * its body is a fixed translated action string. The type code is fixed. The channel comes from
 * NotificationChannels, keyed by the server type given to the base constructor.
 */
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

public class AttackedNotification extends LocalNotification {

	/**
	 * Optional link to open on tap; null means the notification has no tap action.
	 */
	private final String intentUri;

	public AttackedNotification(String message, Date timestamp, String tag, String intentUri, int serverType) {
		super(message, timestamp, tag, serverType);
		this.intentUri = intentUri;
	}

	@Override
	public int getType() {
		return 15;
	}

	@Override
	public CustomChannels getCustomChannel() {
		return NotificationChannels.fromType(serverType);
	}

	@Override
	public Intent getIntent(Context context) {
		// A null URI gives no intent. Otherwise the string goes through Uri.parse as given and is
		// wrapped in an ACTION_VIEW intent.
		if(intentUri != null)
			return new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
		else
			return null;
	}

	@Override
	public CharSequence getMessage() {
		// Body and title are swapped compared with a plain message: the server text becomes the
		// title in getTitle below.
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
		return null;
	}

}
