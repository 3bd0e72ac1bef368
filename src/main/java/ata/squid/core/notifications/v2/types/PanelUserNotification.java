/*
 * Defines a notification for a user message sent through the panel. Tapping opens a private chat
 * with the sender through PrivateChatManager. The body is the message text after emoji conversion,
 * and the title is a translated line naming the sender. The base constructor gets no tag, and the
 * channel comes from the server type.
 */
package ata.squid.core.notifications.v2.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.squid.core.managers.PrivateChatManager;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.core.notifications.v2.NotificationChannels;
import ata.squid.kaw.R;

import java.util.Date;

public class PanelUserNotification extends LocalNotification {
	/**
	 * Together with senderUsername, identifies whom the chat intent opens.
	 */
	private final int senderId;
	private final String senderUsername;
	/**
	 * Raw body text, converted for emoji only when getMessage is called.
	 */
	private final String messageBody;

	public PanelUserNotification(String message, Date timestamp, int senderId, String senderUsername, String messageBody, int serverType) {
		super(message, timestamp, serverType);
		this.senderId = senderId;
		this.senderUsername = senderUsername;
		this.messageBody = messageBody;
	}

	@Override
	public int getType() {
		// Fixed type code.
		return 17;
	}

	@Override
	public CustomChannels getCustomChannel() {
		return NotificationChannels.fromType(serverType);
	}

	@Override
	public Intent getIntent(Context context) {
		// The intent is built by PrivateChatManager from the stored sender, not from a URI.
		return PrivateChatManager.chat(context, senderId, senderUsername);
	}

	@Override
	public CharSequence getMessage() {
		return Emoji.convertImageEmojiIfNeeded(messageBody);
	}

	@Override
	public CharSequence getTitle() {
		// The sender's name fills the translated title template.
		return ActivityUtils.tr(R.string.notification_message_received, senderUsername);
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
