/*
 * Notifies about a private message. The title names the sender, the body is the message text with
 * image emoji converted, and tapping opens a chat with that sender. The message passed to the base
 * class stays there, and the body shown comes from messageBody instead.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.squid.common.R;
import ata.squid.core.managers.PrivateChatManager;

import java.util.Date;

class NewPrivateMessageNotification extends LocalNotification {

    private final int senderId;
    private final String senderUsername;
    private final String messageBody;

    public NewPrivateMessageNotification(String message, Date timestamp, int senderId, String senderUsername, String messageBody, int serverType) {
        super(message, timestamp, serverType);
        this.senderId = senderId;
        this.senderUsername = senderUsername;
        this.messageBody = messageBody;
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_general_alpha_only : ata.squid.kaw.R.drawable.news_general;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(ata.squid.kaw.R.string.notification_message_received, senderUsername);
    }

    @Override
    public CharSequence getMessage() {
        // Shows the messageBody field, not the inherited message.
        return Emoji.convertImageEmojiIfNeeded(messageBody);
    }

    @Override
    public Intent getIntent(Context context) {
        // Opens the chat through PrivateChatManager, using both the sender's id and username.
        return PrivateChatManager.chat(context, senderId, senderUsername);
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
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
