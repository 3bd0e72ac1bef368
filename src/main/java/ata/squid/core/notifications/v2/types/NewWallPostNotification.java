/*
 * Adapts the base NewWallPostNotification to v2. All poster data goes to the superclass
 * constructor unchanged. This class supplies only the channel lookup, the icon and a null
 * preference key.
 */
package ata.squid.core.notifications.v2.types;

import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.v2.NotificationChannels;
import ata.squid.kaw.R;

import java.util.Date;

public class NewWallPostNotification extends ata.squid.core.notifications.types.NewWallPostNotification {
	public NewWallPostNotification(String message, Date timestamp, int posterId, String posterUsername, String post, int serverType) {
		super(message, timestamp, posterId, posterUsername, post, serverType);
	}

	@Override
	public CustomChannels getCustomChannel() {
		// Channel depends only on serverType.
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
