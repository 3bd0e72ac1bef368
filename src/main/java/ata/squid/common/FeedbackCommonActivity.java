/*
 * A screen with no content of its own: after login it opens the support conversation or the FAQ
 * for the player and guild, closes itself, and can then return to the home screen.
 */
package ata.squid.common;

import android.content.Context;
import android.content.Intent;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;

public class FeedbackCommonActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, FeedbackCommonActivity.class));
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        boolean showConversation = getIntent().getBooleanExtra("showConversation", false);
        boolean launchHome = getIntent().getBooleanExtra("launchHome", false);
        // Stays zero when the player has no guild info.
        int guildId = 0;
        if (core.accountStore.getGuildInfo() != null) {
            guildId = core.accountStore.getGuildInfo().guildId;
        }


        if (showConversation) {
            core.helpshiftManager.showConversation(this, core.accountStore.getPlayer(), guildId);
        } else {
            core.helpshiftManager.showFAQ(this, core.accountStore.getPlayer(), guildId);
        }
        finish();

        if (launchHome) {
            Intent intent = ActivityUtils.appIntent(HomeCommonActivity.class);
            // CLEAR_TOP with NEW_TASK brings an existing home screen to the front and drops the
            // activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected ActionBar.Action makeActionBarHomeAction() {
        return null;
    }

    @Override
    protected void setupActionBarActions(ActionBar actionBar) {
    }
}
