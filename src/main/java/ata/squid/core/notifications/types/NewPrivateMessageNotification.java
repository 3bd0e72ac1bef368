/*
 * Turns an incoming private message into a notification titled with the sender's username, with
 * the message text after emoji conversion as its body. Tapping it opens a chat with the sender
 * through PrivateChatManager, using the stored id and username. The constructor's message argument
 * only goes to the superclass; the body shown comes from messageBody instead.
 */
package ata.squid.core.notifications.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.squid.core.managers.PrivateChatManager;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.kaw.R;

import java.util.Date;

public class NewPrivateMessageNotification extends LocalNotification {
	private final int senderId;
	private final String senderUsername;
	/**
	 * Text shown as the body; kept apart from the superclass message, which this class does not
	 * display.
	 */
	private final String messageBody;
	
	public NewPrivateMessageNotification(String message, Date timeNotified, int senderId, 
			String senderUsername, String messageBody, int serverType) {
        super(message, timeNotified, serverType);
		this.senderId = senderId;
		this.senderUsername = senderUsername;
		this.messageBody = messageBody;
    }
	
	@Override
	public CustomChannels getCustomChannel() {
		return CustomChannels.fromType(serverType);
	}

	@Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_general_alpha_only :
            R.drawable.news_general;
    }

    @Override
    public Intent getIntent(Context context) {
    	return PrivateChatManager.chat(context, senderId, senderUsername);
    }

    @Override
    public CharSequence getMessage() {
        return Emoji.convertImageEmojiIfNeeded(messageBody);
    }
    
    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notification_message_received, senderUsername);
    }

	@Override
	public String getPrefString() {
        return "new_private_message_notification";
    }
	
	@Override
	public int getType() {
	    return 1;
	}

}
