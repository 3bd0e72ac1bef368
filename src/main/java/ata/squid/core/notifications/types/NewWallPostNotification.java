/*
 * Reports a post on the user's wall: the title names the poster, the body is the post text after
 * emoji conversion, and tapping opens the social screen. Unlike the follower type, the intent does
 * not depend on the unread count.
 */
package ata.squid.core.notifications.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.squid.common.social.SocialCommonActivity;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.kaw.R;

import java.util.Date;

public class NewWallPostNotification extends LocalNotification {
	private final int posterId;
	private final String posterUsername;
	private final String post;
	
	public NewWallPostNotification(String message, Date timeNotified,
			int posterId, String posterUsername, String post, int serverType) {
        super(message, timeNotified, serverType);
		this.posterId = posterId;
		this.posterUsername = posterUsername;
		this.post = post;
    }
	
	@Override
	public CustomChannels getCustomChannel() {
		return CustomChannels.fromType(serverType);
	}

	@Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_comments_alpha_only :
            R.drawable.news_comments;
    }

	@Override
    public Intent getIntent(Context context) {
    	// No extras or profile id are added, so the same intent is built for every post and every
    	// unread count.
    	return ActivityUtils.appIntent(SocialCommonActivity.class);
    }

    @Override
    public CharSequence getMessage() {
        // The body comes from the stored post text, not from the superclass message.
        return Emoji.convertImageEmojiIfNeeded(post);
    }
    
    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notification_wall_post, posterUsername);
    }

	@Override
	public String getPrefString() {
        return "new_wall_post_notification";
    }
	
	@Override
	public int getType() {
	    return 2;
	}

}
