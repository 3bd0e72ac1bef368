/*
 * Defines a gift notification. Unlike the fixed-code types, it takes its type code from the
 * caller, so one class can serve several gift codes. It uses the server message as the title, a
 * translated default action as the body, and an optional ACTION_VIEW link for taps.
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

public class GiftNotification extends LocalNotification {
	/**
	 * Link opened on tap; may be null.
	 */
	private final String intentUri;
	/**
	 * Reported by getType exactly as given, with no range check.
	 */
	private final int notificationType;

	public GiftNotification(String message, Date timestamp, String tag, String intentUri, int serverType, int notificationType) {
		super(message, timestamp, tag, serverType);
		this.intentUri = intentUri;
		this.notificationType = notificationType;
	}

	@Override
	public int getType() {
		// Returns the constructor argument, so two gifts with different codes are one class but
		// report different types.
		return notificationType;
	}

	@Override
	public CustomChannels getCustomChannel() {
		// The channel is keyed by serverType, so it can differ from what getType reports.
		return NotificationChannels.fromType(serverType);
	}

	@Override
	public Intent getIntent(Context context) {
		// Without a URI the notification carries no intent.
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
