/*
 * Adapts the base RelationshipNotification to v2 and adds a caller-supplied type code that
 * replaces the inherited one. It also sets the channel from the server type and uses the general
 * icon.
 */
package ata.squid.core.notifications.v2.types;

import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.v2.NotificationChannels;
import ata.squid.kaw.R;

import java.util.Date;

public class RelationshipNotification extends ata.squid.core.notifications.types.RelationshipNotification {
	/**
	 * Code returned by getType in place of the superclass's value.
	 */
	private final int notificationType;

	public RelationshipNotification(String message, Date timestamp, int serverType, int notificationType) {
		super(message, timestamp, serverType);
		this.notificationType = notificationType;
	}

	@Override
	public CustomChannels getCustomChannel() {
		return NotificationChannels.fromType(serverType);
	}

	@Override
	public int getType() {
		// Returns the code passed to the constructor.
		return notificationType;
	}

	@Override
	public int getIconRes() {
		return R.drawable.notification_general;
	}
}
