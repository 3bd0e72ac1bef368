/*
 * Notifies about new followers, with the follower's username in the title. The unread count
 * selects both the text and the tap target. With exactly one unread follower it offers that
 * follower's profile; with any other count it offers the follower list.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.common.R;
import ata.squid.common.social.SocialCommonActivity;
import ata.squid.core.models.user.BaseProfile;

import java.util.Date;

class NewFollowerNotification extends LocalNotification {

    /**
     * Used only when exactly one follower is unread.
     */
    private final int followerId;
    private final String followerUsername;

    public NewFollowerNotification(String message, Date timestamp, int followerId, String followerUsername, int serverType) {
        super(message, timestamp, serverType);
        this.followerId = followerId;
        this.followerUsername = followerUsername;
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_new_follower_alpha_only : ata.squid.kaw.R.drawable.news_new_follower;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(ata.squid.kaw.R.string.notification_new_follower, followerUsername);
    }

    @Override
    public CharSequence getMessage() {
        // Uses the same test as getIntent, so the text always matches where the tap leads. For
        // example, unreadCount 3 shows the view-followers text and opens the list.
        if (unreadCount == 1) {
            return ActivityUtils.tr(ata.squid.kaw.R.string.notification_view_profile);
        } else {
            return ActivityUtils.tr(ata.squid.kaw.R.string.notification_view_followers);
        }
    }

    @Override
    public Intent getIntent(Context context) {
        if (unreadCount == 1) {
            return BaseProfile.viewRemoteProfile(followerId);
        } else {
            final Intent followerListIntent = ActivityUtils.appIntent(SocialCommonActivity.class);
            // SocialCommonActivity receives sub_type friend_list to choose what it shows.
            followerListIntent.putExtra("sub_type", "friend_list");
            return followerListIntent;
        }
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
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
