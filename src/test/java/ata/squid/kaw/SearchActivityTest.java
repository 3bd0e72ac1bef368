/*
 * Opens the search screen with a logged-in session and runs two searches against the server. An
 * unknown name brings up the server's message in a dialog, and a known name starts the profile
 * screen with that player's id. In this context the guild search area is hidden and the name field
 * shows the logged-in player's name.
 */
package ata.squid.kaw;

import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.squid.common.SearchCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The player search opened from the profile context: a known name opens that player's profile, an
 * unknown one shows the server's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Rule
    public final TestRule session = StandInSession.loggedIn();

    @Test
    public void searchingAPlayerOpensTheirProfile() {
        // The screen is reached by the common class's action, as other screens send it.
        Intent intent = ActivityUtils.appIntent(SearchCommonActivity.class).putExtra("context", 0);
        SearchActivity activity = open(SearchActivity.class, intent);
        // The views appear only after loading, so the test waits for the key field before touching
        // anything.
        waitFor(() -> activity.findViewById(R.id.search_player_key) != null);
        assertEquals(View.GONE, activity.findViewById(R.id.search_guild_layout).getVisibility());
        assertEquals("Aldric", ((TextView) activity.findViewById(R.id.search_find_username)).getText().toString());

        ((TextView) activity.findViewById(R.id.search_player_key)).setText("Nobody");
        // Called directly, as the search button's click handler would call it.
        activity.onSearchPlayer(null);
        waitFor(() -> dialogTexts().contains("There is no player with that name."));

        ((TextView) activity.findViewById(R.id.search_player_key)).setText("Brienne");
        activity.onSearchPlayer(null);
        // peek leaves the intent in place so the following get can take it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewProfileCommonActivity.class.getCanonicalName(), profile.getAction());
        // The profile is opened by action with the found player's id, 2.
        assertEquals(2, profile.getIntExtra("user_id", 0));
    }
}
