/*
 * Robolectric tests that drive the hunt event screens with the account set up by StandInSession.
 * Each test opens the event through openEvent, which waits until the rewards list shows both the
 * event and the player's count. From there a test clicks through to the leaderboard, a tier's
 * details or the reward popup and checks what arrives. Every check waits through idleUntil because
 * answers come back asynchronously. Assertions read the item name and the stored event progress
 * from the shared SquidApplication.
 */
package ata.squid.kaw.hunt_event;

import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.click;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.row;
import static ata.squid.kaw.StandInSession.shown;
import static ata.squid.kaw.StandInSession.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ata.common.ActivityUtils;
import ata.squid.common.hunt_event.HuntEventCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;

/**
 * The hunt event screens against the stand-in, where event 1 "Dragon Egg Hunt" runs with a top tier "Most eggs
 * collected" (1000 gold and an egg) and a tier "Collect 5 eggs" (5 points): Aldric holds 7 eggs, ranks first
 * on "Top Collectors" and has the 5 points ready to collect.
 */
@RunWith(RobolectricTestRunner.class)
public class HuntEventScreensTest {
    /**
     * Logs in before each test, so the screens have an account to load.
     */
    @Rule
    public final TestRule session = StandInSession.loggedIn();
    /**
     * Read by the assertions for item 103's name and for event 1's stored progress.
     */
    private final SquidApplication app = SquidApplication.sharedApplication;

    /** The event's screen once its rewards list shows the player's progress. */
    private HuntEventActivity openEvent() {
        // ActivityUtils.appIntent builds the intent from the common activity class, as callers do,
        // while open starts the kaw HuntEventActivity with it.
        HuntEventActivity hunt = open(HuntEventActivity.class, ActivityUtils.appIntent(HuntEventCommonActivity.class));
        // Waits for both the tier title and the text carrying the count 7, so no test starts on a
        // list that has the event but not yet the player's progress.
        idleUntil(() -> shown(rewards(hunt)).contains("Most eggs collected") && shown(rewards(hunt)).contains("Collect 7 "));
        return hunt;
    }

    private static ListView rewards(HuntEventActivity hunt) {
        // The rewards list is whatever the tab host currently shows; the cast fails if another tab
        // is in front.
        return (ListView) hunt.tabHost.getCurrentView();
    }

    @Test
    public void eventListsItsTiersWithTheHuntersProgress() {
        HuntEventActivity hunt = openEvent();
        // Position 0 is the header; asking the adapter for it directly gives the view without
        // scrolling or layout.
        View header = rewards(hunt).getAdapter().getView(0, null, rewards(hunt));
        assertEquals("7", ((TextView) header.findViewById(R.id.event_item_count)).getText().toString());
        assertEquals("1", ((TextView) header.findViewById(R.id.event_rank)).getText().toString());
        // The expected name comes from the tech tree rather than being spelled out, so the check
        // follows whatever name item 103 has.
        assertEquals(app.techTree.getItem(103).name, ((TextView) header.findViewById(R.id.event_item_type)).getText().toString());
        // In the text that shown returns, a tier's title and its reward are joined by a newline.
        assertTrue(shown(rewards(hunt)), shown(rewards(hunt)).contains("Collect 5 eggs\n5 points"));
    }

    @Test
    public void leaderboardButtonOpensTheEventsLeaderboard() {
        HuntEventActivity hunt = openEvent();
        assertTrue(click(rewards(hunt).getAdapter().getView(0, null, rewards(hunt)), "Top Collectors"));
        // Robolectric records the started intent instead of launching it, so the test opens the
        // next screen itself with that intent.
        Intent sent = shadowOf(hunt).getNextStartedActivity();
        assertEquals(HuntLeaderboardActivity.class.getCanonicalName(), sent.getAction());
        // The leaderboard id is the event's id, 1; with a default of 0, a missing extra fails the
        // check.
        assertEquals(1, sent.getIntExtra("leaderboard_id", 0));

        HuntLeaderboardActivity board = open(HuntLeaderboardActivity.class, sent);
        // Brienne's row, which is not the first, is the sign that the rows have loaded before the
        // ranks are read.
        idleUntil(() -> shown(board).contains("Brienne"));
        assertTrue(shown(board), shown(board).contains("#1\nAldric") && shown(board).contains("7 eggs"));
    }

    @Test
    public void rewardRowOpensTheTiersDetails() {
        HuntEventActivity hunt = openEvent();
        row(rewards(hunt), "Most eggs collected").findViewById(R.id.event_item_button).performClick();
        Intent sent = shadowOf(hunt).getNextStartedActivity();
        // The top tier "Most eggs collected" is sent as reward id 1.
        assertEquals(1, sent.getIntExtra("reward_id", 0));

        HuntRewardDetailsActivity details = open(HuntRewardDetailsActivity.class, sent);
        idleUntil(() -> shown(details).contains("1000 gold"));
        assertEquals("Most eggs collected", details.rewardTitle.getText().toString());
        // The quantity field shows the player's 7 eggs.
        assertEquals("7", details.itemQuantity.getText().toString());
        // The tier's egg reward reads as a count followed by the item name: 1 and item 103's name.
        assertTrue(shown(details), shown(details).contains("1 " + app.techTree.getItem(103).name));
    }

    @Test
    public void readyRewardPopsUpAndItsChestCollectsItOnce() {
        HuntEventActivity hunt = openEvent();
        // With a reward ready, opening the event shows HuntRewardDialog without any click, tagged
        // with its class name.
        idleUntil(() -> hunt.getSupportFragmentManager().findFragmentByTag(HuntRewardDialog.class.getName()) != null);
        HuntRewardDialog dialog = (HuntRewardDialog) hunt.getSupportFragmentManager().findFragmentByTag(HuntRewardDialog.class.getName());
        dialog.chestContainer.performClick();
        // The chest click reveals the items; the grid then holds one cell for the one ready
        // reward.
        idleUntil(() -> dialog.itemsContainer.getVisibility() == View.VISIBLE);
        assertEquals(1, dialog.gridLayout.getChildCount());
        dialog.continueButton.performClick();
        // Waiting until event 1's progress is marked collected keeps the second dialog from
        // running before the first collection has been stored.
        idleUntil(() -> app.accountStore.getEvents().events.get(1).progress.rewardCollected);

        // A second dialog for event 1 checks that collecting again is refused with a toast.
        HuntRewardDialog again = HuntRewardDialog.newInstance(1);
        again.show(hunt.getSupportFragmentManager(), "again");
        // chestContainer is null until the dialog's view exists, which happens only after the show
        // transaction runs.
        idleUntil(() -> again.chestContainer != null);
        again.chestContainer.performClick();
        idleUntil(() -> "There is no reward to collect.".equals(toast()));
    }
}
