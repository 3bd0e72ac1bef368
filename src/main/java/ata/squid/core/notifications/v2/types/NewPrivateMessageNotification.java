/*
 * Adapts the base NewPrivateMessageNotification to v2. The sender and body data pass straight to
 * the superclass, while the channel, the icon and a null preference key are overridden here.
 */
package ata.squid.core.notifications.v2.types;

import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.v2.NotificationChannels;
import ata.squid.kaw.R;

import java.util.Date;

public class NewPrivateMessageNotification extends ata.squid.core.notifications.types.NewPrivateMessageNotification {
    public NewPrivateMessageNotification(String message, Date timestamp, int senderId, String senderUsername, String messageBody, int serverType) {
        super(message, timestamp, senderId, senderUsername, messageBody, serverType);
    }

	@Override
	public CustomChannels getCustomChannel() {
		// Looked up through NotificationChannels by the server type stored in the base class.
		return NotificationChannels.fromType(serverType);
	}

    @Override
    public int getIconRes() {
        return R.drawable.notification_general;
    }
	@Override
	public String getPrefString() {
		// Returns null as the preference key.
		return null;
	}
}
