/*
 * Shows a player's wall and lets the viewer post on it. onLogin reads the user id, defaulting to
 * the logged-in player, and titles the screen with the username or a generic wall title. It then
 * builds a BaseWallCommon that drives the list, given the viewer's id and whether the viewer is a
 * moderator. Since onLogin can run more than once, any earlier BaseWallCommon is cleaned up first,
 * and onDestroy cleans up the last one. Activity results are forwarded to it, and the send button
 * posts through it.
 */
package ata.squid.common.social;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import ata.common.ActivityUtils;
import ata.common.ModelListView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.Config;
import ata.squid.common.R;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.models.social.WallPost;

/**
 * A player's wall (extras user_id, username): its posts, and a field to post on it.
 */
public abstract class WallCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.wall_list_view)
    protected ModelListView wallListView;
    @Injector.InjectView(R.id.wall_text_entry_view)
    protected EditText wallEntry;

    protected BaseWallCommon wallCommon;
    protected int userId;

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

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.wall);
        // Without a user_id extra, the wall shown is the logged-in player's own.
        userId = getIntent().getIntExtra("user_id", core.accountStore.getPlayer().userId);
        String username = getIntent().getStringExtra("username");
        setTitle(username == null ? getString(R.string.wall_title) : username);
        // A viewer counts as moderator at any level above 0 of the moderator achievement.
        boolean isModerator = core.accountStore.getAccolades().getAchievementLevel(Config.MODERATOR_ACHIEVEMENT_ID) > 0;
        // A repeated onLogin replaces the helper, so the old one is cleaned up rather than left
        // bound to the same list view.
        if (wallCommon != null) {
            wallCommon.cleanup();
        }
        wallCommon = new BaseWallCommon(userId, core.accountStore.getPlayer().userId, isModerator, this, wallListView);
        wallCommon.initialize();
        // The layout's wall editing buttons are hidden on this screen.
        findViewById(R.id.wall_edit_select_button).setVisibility(View.GONE);
        findViewById(R.id.wall_edit_deselect_button).setVisibility(View.GONE);
        findViewById(R.id.wall_edit_delete_button).setVisibility(View.GONE);
        findViewById(R.id.wall_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text that is empty or only whitespace is refused with a dialog; otherwise the
                // text is sent untrimmed.
                if (wallEntry.getText().toString().trim().length() == 0) {
                    ActivityUtils.showAlertDialog(WallCommonActivity.this, "Write something to post first.");
                    return;
                }
                wallCommon.sendMessage(wallEntry.getText().toString(), new RemoteClient.Callback<WallPost>() {
                    @Override
                    public void onSuccess(WallPost result) {
                        // The entry is cleared only on success, so the text stays in place for
                        // another try after a failure.
                        wallEntry.setText("");
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                    }
                });
            }
        });
        findViewById(R.id.wall_profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewProfileCommonActivity.startProfileActivity(WallCommonActivity.this, userId);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null when a result comes back before the first login has built the helper.
        if (wallCommon != null) {
            wallCommon.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Lets the helper release what initialize set up before the activity goes away.
        if (wallCommon != null) {
            wallCommon.cleanup();
        }
        super.onDestroy();
    }
}
