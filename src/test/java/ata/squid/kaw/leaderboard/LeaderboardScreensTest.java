/*
 * Robolectric tests of four leaderboard screens, each opened with the intent its caller would send
 * and checked against the clans and runs set up by StandInSession. Each test first waits with
 * idleUntil for the last rows or labels it needs. It then reads rows found by their text through
 * row. Where a screen links onward, the test checks the action of the intent Robolectric recorded
 * instead of starting it. The text helper reads a TextView inside a row by its id.
 */
package ata.squid.kaw.leaderboard;

import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.row;
import static ata.squid.kaw.StandInSession.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ata.common.ActivityUtils;
import ata.squid.common.leaderboard.ClanLeaderBoardCommonActivity;
import ata.squid.common.leaderboard.GroupMissionBestTimeCommonActivity;
import ata.squid.common.leaderboard.GroupMissionRecordCommonActivity;
import ata.squid.common.leaderboard.UserLeaderBoardCommonActivity;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;

/**
 * The leaderboards opened by the intents their callers send (home's leaders button, the user board's top
 * clans button, the clan board's records button, a record's best times button) against the stand-in, where
 * Iron Wolves (Aldric, Brienne) outweigh Red Hawks (Cedric) and both ran The Siege of Greyhold: Iron Wolves
 * in 1:30 this week and 2:30 last week, Red Hawks in 2:00 this week.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardScreensTest {
    /**
     * Logs in before each test, so the screens can show the player's own rank.
     */
    @Rule
    public final TestRule session = StandInSession.loggedIn();

    /**
     * Fails with an exception if the row has no TextView with that id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void userBoardRanksPlayersAndOpensTheClanBoard() {
        UserLeaderBoardActivity users = open(UserLeaderBoardActivity.class, ActivityUtils.appIntent(UserLeaderBoardCommonActivity.class));
        TextView rank = users.findViewById(R.id.user_rank);
        // Waits for both the last player's name and the visible rank, so the list and the player's
        // own rank are both filled before they are read.
        idleUntil(() -> shown(users).contains("Cedric") && rank.getVisibility() == View.VISIBLE);
        assertTrue(shown(users), shown(users).contains("Aldric"));
        // The pattern is '#' followed by one digit; with three players any rank fits, so only the
        // format is checked.
        assertTrue(rank.getText().toString(), rank.getText().toString().matches("#\\d"));
        assertEquals(4, ((TabHost) users.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());

        users.findViewById(R.id.leaderboard_users_top_clans_button).performClick();
        // The action string is the common activity's canonical name, which is how these intents
        // name the screen to open.
        assertEquals(ClanLeaderBoardCommonActivity.class.getCanonicalName(), shadowOf(users).getNextStartedActivity().getAction());
    }

    @Test
    public void clanBoardRanksGuildsByStrengthAndOpensTheRecords() {
        ClanLeaderBoardActivity clans = open(ClanLeaderBoardActivity.class, ActivityUtils.appIntent(ClanLeaderBoardCommonActivity.class));
        // Waiting for at least two rows, then checking for exactly two, makes any third clan fail
        // the test.
        idleUntil(() -> clans.strongestAdapter.getCount() >= 2 && clans.userRank.getVisibility() == View.VISIBLE);
        // Rank labels end in a dot, as in "1."; Iron Wolves outrank Red Hawks.
        assertEquals("1.", text(row(clans.strongestLeaderboard, "Iron Wolves"), R.id.leaderboard_item_rank));
        assertEquals("2.", text(row(clans.strongestLeaderboard, "Red Hawks"), R.id.leaderboard_item_rank));
        assertEquals(2, clans.strongestAdapter.getCount());
        // Aldric's guild is Iron Wolves, so his own clan rank is #1.
        assertEquals("#1", clans.userRank.getText().toString());

        // The handler is called directly with its button as the view, just as a click would call
        // it.
        clans.viewEpicBattleRecords(clans.epicBattleRecordsButton);
        assertEquals(GroupMissionRecordCommonActivity.class.getCanonicalName(), shadowOf(clans).getNextStartedActivity().getAction());
    }

    @Test
    public void recordsShowTheGuildsBestTimeAndOpenTheMissionsBestTimes() {
        GroupMissionRecordActivity records = open(GroupMissionRecordActivity.class, ActivityUtils.appIntent(GroupMissionRecordCommonActivity.class));
        // The Frost Giant row is awaited as the sign that the list is filled.
        idleUntil(() -> shown(records).contains("The Frost Giant"));
        // The guild's best is the better of its runs: 1:30 this week against 2:30 last week, shown
        // as 01:30:00.
        assertEquals("01:30:00", text(row(records.groupMissionRecordList, "The Siege of Greyhold"), R.id.leaderboard_clans_groupmission_record_item_best_time));
        // A mission no guild has run shows dashes in place of a time.
        assertEquals("--:--:--", text(row(records.groupMissionRecordList, "The Frost Giant"), R.id.leaderboard_clans_groupmission_record_item_best_time));

        row(records.groupMissionRecordList, "The Siege of Greyhold").findViewById(R.id.leaderboard_clans_groupmission_record_item_view_button).performClick();
        Intent sent = shadowOf(records).getNextStartedActivity();
        assertEquals(GroupMissionBestTimeCommonActivity.class.getCanonicalName(), sent.getAction());
        // The mission's id and title go as extras; the next test opens the best times screen with
        // just these two.
        assertEquals(1, sent.getIntExtra("group_mission_id", 0));
        assertEquals("The Siege of Greyhold", sent.getStringExtra("group_mission_title"));
    }

    @Test
    public void bestTimesRankThisWeeksRunsAndShowLastWeeksOnItsTab() {
        // Built by hand with the same two extras that the records screen sends.
        Intent intent = ActivityUtils.appIntent(GroupMissionBestTimeCommonActivity.class)
                .putExtra("group_mission_title", "The Siege of Greyhold").putExtra("group_mission_id", 1);
        GroupMissionBestTimeActivity times = open(GroupMissionBestTimeActivity.class, intent);
        // Waits for the second row and for the guild's own time label.
        idleUntil(() -> shown(times).contains("Red Hawks") && times.guildGroupMissionBestTime.getVisibility() == View.VISIBLE);
        assertEquals("01:30:00", times.guildGroupMissionBestTime.getText().toString());
        View wolves = row(times.thisWeekBestTimeLeaderboard, "Iron Wolves"), hawks = row(times.thisWeekBestTimeLeaderboard, "Red Hawks");
        // Rank and time are joined only so that both are compared in one assertion.
        assertEquals("1. 01:30:00", text(wolves, R.id.leaderboard_clans_groupmission_time_item_rank) + " " + text(wolves, R.id.leaderboard_clans_groupmission_time_item_time));
        assertEquals("2. 02:00:00", text(hawks, R.id.leaderboard_clans_groupmission_time_item_rank) + " " + text(hawks, R.id.leaderboard_clans_groupmission_time_item_time));

        // The last week list must be filled before switching, because the guild's label is read
        // right after the switch.
        idleUntil(() -> shown(times.lastWeekBestTimeLeaderboard).contains("Iron Wolves"));
        times.tabHost.setCurrentTab(1);
        // On tab 1 the guild's label shows its last week time, 2:30.
        assertEquals("02:30:00", times.guildGroupMissionBestTime.getText().toString());
        // Red Hawks ran only this week, so they must be absent from last week's list.
        assertTrue(!shown(times.lastWeekBestTimeLeaderboard).contains("Red Hawks"));
    }
}
