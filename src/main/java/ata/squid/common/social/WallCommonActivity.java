package ata.squid.common.social;

import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.common.BaseActivity;

/**
 * A player's wall. Its content comes with the social area.
 */
public abstract class WallCommonActivity extends BaseActivity {

    /**
     * The wall of the user; the username may be null.
     */
    public static Intent viewWall(int userId, String username, boolean showProfileButton) {
        Intent intent = ActivityUtils.appIntent(WallCommonActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("username", username);
        intent.putExtra("show_profile_button", showProfileButton);
        return intent;
    }
}
