/*
 * Extends the base MessageNotification for mass panel messages. It keeps the superclass's content
 * and intent but reports its own fixed type code. The channel comes from NotificationChannels by
 * server type.
 */
package ata.squid.core.notifications.v2.types;

import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.v2.NotificationChannels;
import ata.squid.kaw.R;

import java.util.Date;

public class PanelMassNotification extends ata.squid.core.notifications.types.MessageNotification {

	public PanelMassNotification(String message, Date timestamp, String tag, String intentUri, int serverType) {
		super(message, timestamp, tag, intentUri, serverType);
	}

	@Override
	public int getType() {
		// Overrides the inherited type code, so these report differently from ordinary messages.
		return 42;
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
