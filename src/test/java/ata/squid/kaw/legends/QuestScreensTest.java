/*
 * Drives the legends list and the quest screen through StandInSession helpers on a logged-in
 * session. Each test opens a screen with open, waits with idleUntil until shown reports an
 * expected text, then acts by calling the activity's own methods and checks the account store. The
 * quest tests all start from the user quest for quest id 1 and pick its questlinks by index: 0 is
 * the free choice and 1 is the costly one. They therefore depend on that order in
 * QuestData.questMap.
 */
package ata.squid.kaw.legends;

import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.quest.QuestData;
import ata.squid.core.models.quest.Questlink;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;

/**
 * The legends list and a quest screen against the stand-in, where Aldric is on quest 1 "The Lost Relic"
 * (1 of 3 fights won), whose choices lead to a free quest or one costing 100000 gold. A tall screen leaves the
 * lists room under the player stats bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class QuestScreensTest {
    /**
     * Each test starts from the logged-in session this rule provides, which the quest data and
     * account store below are read from.
     */
    @Rule
    public final TestRule session = StandInSession.loggedIn();
    private final SquidApplication app = SquidApplication.sharedApplication;

    /**
     * Maps a quest id to the id of the player's user quest for it, because createIntent takes the
     * user quest id; the lookup is dereferenced directly, so QuestData must already hold that user
     * quest or this throws.
     */
    private QuestActivity openQuest(int questId) {
        return open(QuestActivity.class,
                QuestActivity.createIntent(app, QuestData.getUserQuestWithQuestId(questId).id));
    }

    @Test
    public void legendsListsTheCurrentQuest() throws Exception {
        LegendsActivity legends = open(LegendsActivity.class, new Intent(app, LegendsActivity.class));
        idleUntil(() -> shown(legends).contains("The Lost Relic"));
    }

    @Test
    public void questShowsItsTaskProgressAndChoices() throws Exception {
        QuestActivity quest = openQuest(1);
        // Waiting on the task text first makes sure the quest has loaded before the progress count
        // and the choice list are read.
        idleUntil(() -> shown(quest).contains("Win 3 fights"));
        assertTrue(shown(quest), shown(quest).contains("1/3"));
        ListView choices = quest.findViewById(R.id.quest_choices);
        // The adapter's first item is the free choice that a later test selects by the same index
        // 0.
        assertEquals("Return the relic to the temple", ((Questlink) choices.getAdapter().getItem(0)).choice_text);
    }

    @Test
    public void choiceCostingMoreGoldThanHeldShowsTheServersMessage() throws Exception {
        QuestActivity quest = openQuest(1);
        idleUntil(() -> shown(quest).contains("Win 3 fights"));
        // Index 1 is the choice costing more gold than the player holds; calling
        // finishMakeQuestlinkSelection directly skips clicking through the list.
        quest.finishMakeQuestlinkSelection(false, QuestData.questMap.get(1).questlinks.get(1));
        idleUntil(() -> dialogTexts().contains("You do not have enough gold."));
    }

    @Test
    public void freeChoiceOpensTheNextQuestWhoseOwnRewardsAreCollected() throws Exception {
        QuestActivity quest = openQuest(1);
        idleUntil(() -> shown(quest).contains("Win 3 fights"));
        quest.finishMakeQuestlinkSelection(false, QuestData.questMap.get(1).questlinks.get(0));
        // Accepting the free choice finishes this screen, and the intent it started is then opened
        // as the next quest.
        idleUntil(quest::isFinishing);
        Intent next = shadowOf(quest).getNextStartedActivity();
        QuestActivity temple = open(QuestActivity.class, next);
        TextView button = temple.findViewById(R.id.button);
        idleUntil(() -> "Collect Rewards".contentEquals(button.getText()));
        GridView rewards = temple.findViewById(R.id.rewards);
        // The reward cells read as 1,000 gold and 2 of item 202, matching the two increases
        // asserted after collecting.
        assertEquals("x1,000\nx2\n", shown(rewards));
        // Gold and the count of item 202 are read before collecting, so the checks below measure
        // only what this collection adds.
        long gold = app.accountStore.getBankAccount().getBalance();
        int held = app.accountStore.getInventory().getItem(202).getCount();
        temple.collectRewards(button);
        idleUntil(temple::isFinishing);
        // The next quest's user quest id comes from the user_quest_id extra; a collect date above
        // zero shows the collection was recorded.
        assertTrue(QuestData.getUserQuest(next.getIntExtra("user_quest_id", 0)).collectDate > 0);
        assertEquals(gold + 1000, app.accountStore.getBankAccount().getBalance());
        assertEquals(held + 2, app.accountStore.getInventory().getItem(202).getCount());
    }

    @Test
    public void huntEventShowsItsLeaderboardAndCollectsTheRewardOnce() throws Exception {
        QuestActivity hunt = open(QuestActivity.class, app.openHuntEvent(1));
        idleUntil(() -> shown(hunt).contains("Aldric") && shown(hunt).contains("7 eggs"));
        TextView button = hunt.findViewById(R.id.button);
        idleUntil(() -> button.isShown() && "Collect Rewards".contentEquals(button.getText()));
        hunt.collectRewards(button);
        idleUntil(hunt::isFinishing);
        // The second visit below relies on this flag on event 1's progress being set.
        idleUntil(() -> app.accountStore.getEvents().events.get(1).progress.rewardCollected);

        QuestActivity again = open(QuestActivity.class, app.openHuntEvent(1));
        idleUntil(() -> shown(again).contains("Aldric"));
        // The button from the first screen is passed only as the view argument; a second
        // collection on the same event is expected to produce the no-reward message, not a second
        // grant.
        again.collectRewards(button);
        idleUntil(() -> dialogTexts().contains("There is no reward to collect."));
    }
}
