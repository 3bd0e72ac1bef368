/*
 * Announces an accepted friend request by the friend's username and chooses its target on the
 * inherited unread count. A single unread item opens the friend's remote profile and says so in
 * the body; any other count opens the friends list built from the context and uses the matching
 * text. Both methods test the same condition, so body and target agree.
 */
package ata.squid.core.notifications.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.core.models.social.FriendList;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.kaw.R;

import java.util.Date;

public class NewFriendNotification extends LocalNotification {
	private final int friendId;
	private final String friendUsername;
	
	public NewFriendNotification(String message, Date timeNotified, int friendId, String friendUsername, int serverType) {
        super(message, timeNotified, serverType);
		this.friendId = friendId;
		this.friendUsername = friendUsername;
    }
	
	@Override
	public CustomChannels getCustomChannel() {
		return CustomChannels.fromType(serverType);
	}

	@Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_new_friend_alpha_only : 
        	R.drawable.news_new_friend;
    }

	@Override
    public Intent getIntent(Context context) {
        // With unreadCount 1 the stored friendId is used; with any other value, such as 2,
        // friendId is ignored and FriendList supplies the intent from the context.
        return unreadCount == 1 ? BaseProfile.viewRemoteProfile(friendId)
                       : FriendList.friendsListIntent(context);
    }
    
    @Override
    public CharSequence getMessage() {
        return unreadCount == 1 ? ActivityUtils.tr(R.string.notification_view_profile) :
                                  ActivityUtils.tr(R.string.notification_view_friends);
    }
    
    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notification_friend_request_accepted, friendUsername);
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
