/*
 * Group chat screen built on the common group chat activity, changing only the bubble drawable per
 * message.
 */
package ata.squid.kaw.social;

import ata.squid.common.social.GroupChatCommonActivity;
import ata.squid.core.models.social.GroupChat;
import ata.squid.kaw.R;

/**
 * Group chat with this app's message bubbles.
 */
public class GroupChatActivity extends GroupChatCommonActivity {
    @Override
    protected GroupChatAdapter makeGroupChatAdapter() {
        // Only getMessageBackground is overridden; every other adapter behavior is inherited.
        return new GroupChatAdapter() {
            @Override
            protected int getMessageBackground(GroupChat message) {
                // ownMessage picks the player's own bubble; every other sender gets the others'
                // bubble.
                return message.ownMessage ? R.drawable.private_message_bubble_own :
                                            R.drawable.private_message_bubble_others;
            }
        };
    }
}
