/*
 * Opens ModeratorCommentCommonActivity for user 3 with the disable messaging action, waits for the
 * comment list to get an adapter, and clicks the first canned comment. It then checks that the
 * custom message screen is started with that comment's text and the same target user. The session
 * rule handles login and teardown.
 */
package ata.squid.common.profile;

import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import ata.common.ActivityUtils;
import ata.squid.kaw.StandInSession;
import ata.squid.common.R;
import ata.squid.core.managers.ModeratorManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The moderator comment screen lists the server's canned comments; picking one opens the custom
 * message screen with its text.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeratorCommentCommonActivityTest {
    @Rule
    public final TestRule session = StandInSession.loggedIn();

    @Test
    public void cannedCommentOpensTheCustomMessage() {
        Intent intent = ActivityUtils.appIntent(ModeratorCommentCommonActivity.class)
                .putExtra("target_user_id", 3).putExtra("action", ModeratorManager.ACTION_DISABLE_MESSAGING);
        ModeratorCommentCommonActivity activity = open(ModeratorCommentCommonActivity.class, intent);
        // The list's adapter is filled asynchronously, so the test waits for both the view and its
        // adapter before reading rows.
        waitFor(() -> activity.findViewById(R.id.view_profile_moderator_commment_list) != null
                && ((ListView) activity.findViewById(R.id.view_profile_moderator_commment_list)).getAdapter() != null);
        ListView list = activity.findViewById(R.id.view_profile_moderator_commment_list);
        assertEquals("spam", list.getAdapter().getItem(0));
        // A click on the row's own view, not an item click on the list, is what starts the next
        // screen.
        list.getAdapter().getView(0, null, list).performClick();
        Intent custom = shadowOf(activity).getNextStartedActivity();
        // The next screen is addressed by an action equal to its canonical class name.
        assertEquals(ModeratorCommentCustomMessageCommonActivity.class.getCanonicalName(), custom.getAction());
        assertEquals("Please do not spam the chat.", custom.getStringExtra("text"));
        // The target user id passes unchanged from this screen's intent to the next one.
        assertEquals(3, custom.getIntExtra("target_user_id", 0));
    }
}
