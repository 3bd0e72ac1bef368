/*
 * Drives the guild management screen through Robolectric as the leader of guild 1. The test checks
 * that the role and the join-request toggle are shown, then flips the toggle through its
 * confirmation dialog and waits until the label reads the other way.
 */
package ata.squid.kaw.guild;

import static ata.squid.kaw.StandInSession.clickDialogButton;
import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.texts;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ata.common.ActivityUtils;
import ata.squid.common.guild.GuildManageCommonActivity;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;

/**
 * The guild management screen opened from the guild profile's manage button (its action and
 * guild_id), where Aldric leads Iron Wolves.
 */
@RunWith(RobolectricTestRunner.class)
public class GuildManageScreenTest {
    @Rule
    public final TestRule session = StandInSession.loggedIn();

    @Test
    public void leaderStopsJoinRequests() {
        GuildManageActivity manage = open(GuildManageActivity.class,
                ActivityUtils.appIntent(GuildManageCommonActivity.class).putExtra("guild_id", 1));
        // The name view can exist before the guild is loaded, so the wait needs both the view and
        // its text.
        waitFor(() -> manage.findViewById(R.id.guild_name) != null && texts(manage.findViewById(R.id.guild_name)).contains("Iron Wolves"));
        assertTrue(texts(manage.findViewById(R.id.guild_role)).contains("Leader"));
        assertTrue(texts(manage.joinRequestDesc).contains("Stop join requests"));
        // The click handler is called directly with the toggle's button; the change waits for the
        // OK in the confirmation dialog.
        manage.onButtonClick(manage.joinRequestButton);
        clickDialogButton("OK");
        waitFor(() -> texts(manage.joinRequestDesc).contains("Allow join requests"));
    }
}
