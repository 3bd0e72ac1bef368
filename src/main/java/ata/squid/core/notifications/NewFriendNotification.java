/*
 * Notifies that a friend request was accepted, with the friend's username in the title. Exactly
 * one unread item leads to that friend's profile, and any other count leads to the friends list.
 * The text is chosen to match the target.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.common.R;
import ata.squid.core.models.social.FriendList;
import ata.squid.core.models.user.BaseProfile;

import java.util.Date;

class NewFriendNotification extends LocalNotification {

    private final int friendId;
    private final String friendUsername;

    public NewFriendNotification(String message, Date timestamp, int friendId, String friendUsername, int serverType) {
        super(message, timestamp, serverType);
        this.friendId = friendId;
        this.friendUsername = friendUsername;
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_new_friend_alpha_only : ata.squid.kaw.R.drawable.news_new_friend;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(ata.squid.kaw.R.string.notification_friend_request_accepted, friendUsername);
    }

    @Override
    public CharSequence getMessage() {
        // For example, unreadCount 1 shows the view-profile text and opens friendId's profile,
        // while a count of 0 or 2 shows the view-friends text and opens the friends list.
        if (unreadCount == 1) {
            return ActivityUtils.tr(ata.squid.kaw.R.string.notification_view_profile);
        } else {
            return ActivityUtils.tr(ata.squid.kaw.R.string.notification_view_friends);
        }
    }

    @Override
    public Intent getIntent(Context context) {
        if (unreadCount == 1) {
            return BaseProfile.viewRemoteProfile(friendId);
        } else {
            // Only this branch uses the context passed in.
            return FriendList.friendsListIntent(context);
        }
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

    @Override
    public String getPrefString() {
        return "new_friend_notification";
    }

    @Override
    public int getType() {
        return 0;
    }
}
