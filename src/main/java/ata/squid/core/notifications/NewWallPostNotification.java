/*
 * Notifies about a wall post, with the poster's username in the title and the post text as the
 * body, image emoji converted where needed. Tapping opens SocialCommonActivity. The preference key
 * is specific to wall posts, and the channel comes from the server type.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.squid.common.R;
import ata.squid.common.social.SocialCommonActivity;

import java.util.Date;

class NewWallPostNotification extends LocalNotification {

    private final int posterId;
    private final String posterUsername;
    private final String post;

    public NewWallPostNotification(String message, Date timestamp, int posterId, String posterUsername, String post, int serverType) {
        super(message, timestamp, serverType);
        this.posterId = posterId;
        this.posterUsername = posterUsername;
        this.post = post;
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_comments_alpha_only : ata.squid.kaw.R.drawable.news_comments;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(ata.squid.kaw.R.string.notification_wall_post, posterUsername);
    }

    @Override
    public CharSequence getMessage() {
        return Emoji.convertImageEmojiIfNeeded(post);
    }

    @Override
    public Intent getIntent(Context context) {
        // No sub_type extra is added here, unlike in the follower notification.
        return ActivityUtils.appIntent(SocialCommonActivity.class);
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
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
