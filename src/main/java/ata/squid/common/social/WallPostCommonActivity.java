/*
 * Fills in the wall details for the shared message posting screen. The length limit is the wall's
 * maximum, the title is the username or the generic wall title, and sending posts a comment to the
 * user_id extra through core.messageManager.
 */
package ata.squid.common.social;

import ata.common.ActivityUtils;
import ata.squid.common.PostMessageActivity;
import ata.squid.common.R;
import ata.squid.core.models.social.WallPost;

/**
 * Posts a message on the wall of the player given by the extras user_id and username.
 */
public class WallPostCommonActivity extends PostMessageActivity {
    @Override
    protected int getMaxMessageLength() {
        return BaseWallCommon.MAX_WALL_LENGTH;
    }

    @Override
    protected CharSequence getMessageTitle() {
        String username = getIntent().getStringExtra("username");
        return username == null ? getString(R.string.wall_title) : username;
    }

    @Override
    protected void sendMessage(String message) {
        // A missing user_id extra is sent as 0.
        core.messageManager.sendComment(getIntent().getIntExtra("user_id", 0), message,
                new SendMessageCallback<WallPost>(ActivityUtils.tr(R.string.wall_sending)));
    }
}
