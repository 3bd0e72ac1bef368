/*
 * Announces a new follower by username and switches behaviour on the inherited unread count. With
 * exactly one unread follower it points at that follower's profile; otherwise it points at the
 * social screen's friend list. getIntent and getMessage apply the same test, so the tap target and
 * the body text stay in step.
 */
package ata.squid.core.notifications.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.common.social.SocialCommonActivity;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.kaw.R;

import java.util.Date;

public class NewFollowerNotification extends LocalNotification {
	/**
	 * Read only when a single follower is unread, to open that user's profile.
	 */
	private final int followerId;
	private final String followerUsername;
	
	public NewFollowerNotification(String message, Date timeNotified, int followerId, String followerUsername, int serverType) {
        super(message, timeNotified, serverType);
		this.followerId = followerId;
		this.followerUsername = followerUsername;
    }
	
	@Override
	public CustomChannels getCustomChannel() {
		return CustomChannels.fromType(serverType);
	}

	@Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_new_follower_alpha_only : 
        	R.drawable.news_new_follower;
    }

	@Override
    public Intent getIntent(Context context) {
		Intent intent;
    	// Only a count of exactly 1 picks the profile; 0, 2 or more fall through to the list, e.g.
    	// three grouped followers open SocialCommonActivity with sub_type "friend_list".
    	if (unreadCount == 1) {
    		intent = BaseProfile.viewRemoteProfile(followerId);
    	} else {
            intent = ActivityUtils.appIntent(SocialCommonActivity.class);
            intent.putExtra("sub_type", "friend_list");
    	}
    	return intent;
    }
    
    @Override
    public CharSequence getMessage() {
    	CharSequence finalMessage;
    	if (unreadCount == 1) {
    		finalMessage = ActivityUtils.tr(R.string.notification_view_profile);
    	} else {
    		finalMessage = ActivityUtils.tr(R.string.notification_view_followers);
    	}
        return finalMessage;
    }
    
    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notification_new_follower, followerUsername);
    }

	@Override
	public String getPrefString() {
        return "new_follower_notification";
    }
	
	@Override
	public int getType() {
	    return 3;
	}

}
