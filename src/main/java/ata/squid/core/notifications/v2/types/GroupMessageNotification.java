/*
 * Defines a group message notification with a fixed type code. The server message forms the title
 * and a translated action string forms the body. The channel is taken from NotificationChannels by
 * server type. A non-null URI becomes an ACTION_VIEW intent when tapped.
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

public class GroupMessageNotification extends LocalNotification {
	/**
	 * Optional tap target, stored unparsed until getIntent runs.
	 */
	private final String intentUri;

	public GroupMessageNotification(String message, Date timestamp, String tag, String intentUri, int serverType) {
		super(message, timestamp, tag, serverType);
		this.intentUri = intentUri;
	}

	@Override
	public int getType() {
		// Constant code shared by every instance of this class.
		return 230;
	}

	@Override
	public CustomChannels getCustomChannel() {
		return NotificationChannels.fromType(serverType);
	}

	@Override
	public Intent getIntent(Context context) {
		// Parsing happens on each call, so every call builds a new Intent.
		if(intentUri != null)
			return new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
		else
			return null;
	}

	@Override
	public CharSequence getMessage() {
		return ActivityUtils.tr(R.string.notification_action_default);
	}

	@Override
	public CharSequence getTitle() {
		// The body text comes from resources, so only the title varies per notification.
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
