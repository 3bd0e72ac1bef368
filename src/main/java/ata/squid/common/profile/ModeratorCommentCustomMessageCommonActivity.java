/*
 * Lets a moderator write a message of up to 250 characters and then, after a confirmation dialog,
 * either disable the target user's messaging or clear their status, depending on the action extra.
 * onLogin reads the target user id and action from the launch intent. The inherited send flow then
 * passes the typed text to sendMessage. On success, the manager callback sets RESULT_MUTE_PLAYER
 * or RESULT_CLEAR_STATUS before the base callback's handling. ModeratorCommentCommonActivity reads
 * these codes and translates them for its own caller.
 */
package ata.squid.common.profile;

import android.app.ActivityManager;
import android.os.Bundle;
import android.view.View;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.PostMessageActivity;
import ata.squid.common.R;
import ata.squid.core.managers.ModeratorManager;

public class ModeratorCommentCustomMessageCommonActivity extends PostMessageActivity {
    /**
     * Read by ModeratorCommentCommonActivity and turned into its own clear-status result.
     */
    public static int RESULT_CLEAR_STATUS = 1;
    /**
     * Read by ModeratorCommentCommonActivity and turned into its RESULT_DISABLE_MESSAGING.
     */
    public static int RESULT_MUTE_PLAYER = 4;
    private int targetUserId;
    private String action;

    protected void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        Bundle intentBundle = getIntent().getExtras();
        targetUserId = intentBundle.getInt("target_user_id");
        action = intentBundle.getString("action");
        setTitle(R.string.moderator_custom_comment_title);
    }

    @Override
    protected int getMaxMessageLength() {
        // Upper bound on message length that this subclass gives the base message screen.
        return 250;
    }

    @Override
    protected CharSequence getMessageTitle() {
        return ActivityUtils.tr(R.string.moderator_comment_custom_message_title);
    }

    @Override
    protected void sendMessage(final String msg) {
        // action must be non-null here; any action other than these two makes sending do nothing.
        if (action.equals(ModeratorManager.ACTION_DISABLE_MESSAGING)) {
            ActivityUtils.showConfirmationDialog(this, ActivityUtils.tr(R.string.view_profile_moderator_comment_confirm_disable_desc),
                    R.string.view_profile_moderator_comment_confirm_disable_msg, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Skips the server call while the UI is driven by automated monkey
                            // testing, so random taps never mute a real user.
                            if(!android.app.ActivityManager.isUserAMonkey()){
                                Bundle extras = getIntent().getExtras();
                                // The typed message is passed for two parameters. The location
                                // data comes from extras the list screen forwarded; absent keys
                                // give null strings and 0 for the id.
                                core.moderatorManager.disableUserMessaging(targetUserId, msg, msg, extras.getString("original_location_type"),
                                        extras.getInt("original_location_id"), extras.getString("original_message"), null, new SendMessageCallback<Void>(ActivityUtils.tr(R.string.moderator_disabling_messaging)){
                                    @Override
                                    protected void onResult(Void res) throws RemoteClient.FriendlyException {
                                        // The result code is recorded before the base callback's
                                        // handling runs, so the list screen sees this as a mute.
                                        setResult(RESULT_MUTE_PLAYER);
                                        super.onResult(res);
                                    }
                                });
                            }
                        }
                    });
        }
        else if (action.equals(ModeratorManager.ACTION_CLEAR_STATUS)) {
            ActivityUtils.showConfirmationDialog(this, ActivityUtils.tr(R.string.view_profile_moderator_comment_confirm_clear_desc),
                    R.string.view_profile_moderator_comment_confirm_clear_status, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Same monkey-test guard as the mute branch, so automated runs never
                            // clear anyone's status.
                            if(!android.app.ActivityManager.isUserAMonkey()){
                                core.moderatorManager.clearStatus(targetUserId, msg, new SendMessageCallback<Void>(ActivityUtils.tr(R.string.moderator_clearing_status)){
                                    @Override
                                    protected void onResult(Void res) throws RemoteClient.FriendlyException {
                                        setResult(RESULT_CLEAR_STATUS);
                                        super.onResult(res);
                                    }
                                });
                            }
                        }
                    });
        }
    }
}
