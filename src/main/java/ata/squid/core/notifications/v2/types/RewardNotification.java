/*
 * Defines a reward notification whose type code is given at construction. The title is the server
 * message and the body a translated default action. A non-null URI opens through ACTION_VIEW on
 * tap, and the channel follows the server type.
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

public class RewardNotification extends LocalNotification {

	/**
	 * Optional tap target.
	 */
	private final String intentUri;
	/**
	 * Caller-supplied type code, reported as-is.
	 */
	private final int notificationType;

	public RewardNotification(String message, Date timestamp, String tag, String intentUri, int serverType, int notificationType) {
		super(message, timestamp, tag, serverType);
		this.intentUri = intentUri;
		this.notificationType = notificationType;
	}

	@Override
	public int getType() {
		return notificationType;
	}

	@Override
	public CustomChannels getCustomChannel() {
		return NotificationChannels.fromType(serverType);
	}

	@Override
	public Intent getIntent(Context context) {
		// No URI means no intent; otherwise an ACTION_VIEW intent on the parsed string.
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
		// The server text serves as the title.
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
