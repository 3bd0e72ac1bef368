/*
 * Adapts the base MessageNotification to the v2 scheme. Only the channel (taken from
 * NotificationChannels), the general icon and a null preference key are replaced; everything else
 * comes from the superclass.
 */
package ata.squid.core.notifications.v2.types;

import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.v2.NotificationChannels;
import ata.squid.kaw.R;

import java.util.Date;

public class MessageNotification extends ata.squid.core.notifications.types.MessageNotification {

	public MessageNotification(String message, Date timestamp, String tag, String intentUri, int serverType) {
		super(message, timestamp, tag, intentUri, serverType);
	}

	@Override
	public CustomChannels getCustomChannel() {
		return NotificationChannels.fromType(serverType);
	}

	@Override
	public int getIconRes() {
		return R.drawable.notification_general;
	}

	@Override
	public String getPrefString() {
		// No preference key.
		return null;
	}

}
