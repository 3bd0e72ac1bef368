/*
 * Blocks user 3 through the privacy manager and waits for the server to confirm, then opens the
 * blocked users screen. It checks that the screen lists exactly that player and that tapping the
 * row empties the list. The session rule handles login and teardown.
 */
package ata.squid.common.settings;

import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import ata.common.ActivityUtils;
import ata.squid.kaw.StandInSession;
import ata.core.clients.RemoteClient;
import ata.squid.core.application.SquidApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The blocked players screen opened from the settings lists a blocked player; tapping unblocks them.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockedUsersCommonActivityTest {
    @Rule
    public final TestRule session = StandInSession.loggedIn();

    @Test
    public void tappingABlockedPlayerUnblocksThem() {
        // A one-element array lets the anonymous callback set a flag the test can read.
        boolean[] blocked = new boolean[1];
        SquidApplication.sharedApplication.privacyManager.commentsSetBlockedUser(3, true, new RemoteClient.Callback<Void>() {
            public void onSuccess(Void nothing) { blocked[0] = true; }
            public void onFailure(RemoteClient.Failure failure) { }
        });
        // The screen is opened only after the block is confirmed, so its list is sure to include
        // the player.
        waitFor(() -> blocked[0]);

        BlockedUsersCommonActivity activity = open(BlockedUsersCommonActivity.class,
                ActivityUtils.appIntent(BlockedUsersCommonActivity.class));
        // The wait is for exactly one row; any other count keeps waiting.
        waitFor(() -> activity.findViewById(android.R.id.list) != null && ((ListView) activity.findViewById(android.R.id.list)).getCount() == 1);
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals("Cedric", list.getAdapter().getItem(0));
        // The item click triggers the unblock, and the row goes away only after that completes.
        list.performItemClick(null, 0, 0);
        waitFor(() -> list.getCount() == 0);
    }
}
