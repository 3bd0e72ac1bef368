/*
 * Adapts the base NewFriendNotification to v2. It passes every argument to the superclass and
 * replaces only the channel source, the icon and the preference key.
 */
package ata.squid.core.notifications.v2.types;

import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.v2.NotificationChannels;
import ata.squid.kaw.R;

import java.util.Date;

public class NewFriendNotification extends ata.squid.core.notifications.types.NewFriendNotification {
	public NewFriendNotification(String message, Date timestamp, int friendId, String friendUsername, int serverType) {
		super(message, timestamp, friendId, friendUsername, serverType);
	}

	@Override
	public CustomChannels getCustomChannel() {
		// Channel chosen from serverType via NotificationChannels.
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
