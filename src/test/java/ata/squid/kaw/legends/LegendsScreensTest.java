/*
 * Robolectric tests of the legends screens and quest popups, driving QuestActivity,
 * LegendsActivity and HomeActivity and checking the quest state held by the shared application.
 * await turns a callback call into a step that waits: it passes a callback that records success or
 * fails the test, then idles until success arrives. popup returns the text of the first fragment
 * of a given type that has a view, or an empty string, so checks on it keep polling until the
 * popup is shown.
 */
package ata.squid.kaw.legends;

import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.shown;
import static ata.squid.kaw.StandInSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;

import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.squid.common.quest.QuestCompleteFragment;
import ata.squid.common.quest.QuestProgressFragment;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.fight.FightResult;
import ata.squid.core.models.quest.QuestData;
import ata.squid.core.models.quest.QuestlineDialogue;
import ata.squid.kaw.HomeActivity;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;

/**
 * The legends history, the hunt event's and a legend's opening talk and the quest popups against the stand-in,
 * where Aldric is on quest 1 "The Lost Relic" (win 3 fights, 1 won) and can beat Cedric, and Brienne is on none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class LegendsScreensTest {
    /**
     * Logs in before each test as the player on quest 1.
     */
    @Rule
    public final TestRule session = StandInSession.loggedIn();
    private final SquidApplication app = SquidApplication.sharedApplication;

    /**
     * Callers name T explicitly, as in LegendsScreensTest.<FightResult>await, because an
     * implicitly typed lambda does not fix T; without it T would be Object and the manager call
     * would not compile.
     */
    private static <T> void await(java.util.function.Consumer<RemoteClient.Callback<T>> call) {
        AtomicBoolean done = new AtomicBoolean();
        call.accept(new RemoteClient.Callback<T>() {
            public void onSuccess(T result) {
                done.set(true);
            }

            public void onFailure(RemoteClient.Failure failure) {
                // A failure throws from inside the callback, ending the test with the failure's
                // text.
                throw new AssertionError(failure.toString());
            }
        });
        // Idles until onSuccess has set the flag.
        idleUntil(done::get);
    }

    private static String popup(LegendsActivity screen, Class<? extends Fragment> type) {
        // Fragments without a view yet are skipped, so a popup counts only once it is shown.
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return texts(f.getView());
        // An empty result keeps idleUntil polling until the popup comes.
        return "";
    }

    @Test
    public void historyListsTheQuestWhoseChoiceWasMade() throws Exception {
        QuestActivity quest = open(QuestActivity.class, QuestActivity.createIntent(app, QuestData.getUserQuestWithQuestId(1).id));
        idleUntil(() -> shown(quest).contains("Win 3 fights"));
        // Makes the choice with quest 1's first link, which finishes the quest screen.
        quest.finishMakeQuestlinkSelection(false, QuestData.questMap.get(1).questlinks.get(0));
        idleUntil(quest::isFinishing);

        LegendsActivity legends = open(LegendsActivity.class, new Intent(app, LegendsActivity.class));
        // Called directly, with a null view, to switch to the history list.
        legends.showHistory(null);
        idleUntil(() -> shown(legends).contains("CHOICE MADE"));
        assertTrue(shown(legends), shown(legends).contains("The Lost Relic"));
    }

    @Test
    public void huntEventTalkOpensTheEventOnceItsLinesAreRead() throws Exception {
        HomeActivity home = open(HomeActivity.class, new Intent(app, HomeActivity.class));
        // The dialogue is put on event 1 before the button is pressed, so the talk has a line to
        // show; its id, 1, is checked as shown at the end.
        app.accountStore.getEvents().events.get(1).event_dialogues = ImmutableList.of(Model.create(QuestlineDialogue.class, new JSONObject(
                "{\"source\":1,\"id\":1,\"npc_avatar_id\":1,\"content\":\"Dragons nest in the hills.\",\"category\":0,\"section\":1,\"index\":0,\"conversation_id\":1}")));
        home.onLegendsButtonClick(null);
        idleUntil(() -> shown(home).contains("Dragons nest in the hills."));
        // The talk is shown in the home screen's content container.
        LegendInitiateFragment talk = (LegendInitiateFragment) home.getSupportFragmentManager().findFragmentById(R.id.content);
        // Tapping the foreground after the only line moves on to the event's quest screen.
        talk.getView().findViewById(R.id.foreground).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Only the target screen is compared, not the extras.
        assertEquals(QuestActivity.huntEventIntent(app, 1).getComponent(), next.getComponent());
        // Reading the line records dialogue id 1 as shown.
        assertTrue(app.accountStore.getEvents().getShownDialogues().contains(1));
    }

    @Test
    public void legendsButtonStartsTheLegendOfAPlayerOnNone() throws Exception {
        app.restart(); // as the app does before another player logs in
        StandInSession.logInTo("rt-2"); // Brienne is on no quest
        HomeActivity home = open(HomeActivity.class, new Intent(app, HomeActivity.class));
        home.onLegendsButtonClick(null);
        // With no quest, the talk shows the first legend's opening line.
        idleUntil(() -> shown(home).contains("Find the lost relic."));
        LegendInitiateFragment talk = (LegendInitiateFragment) home.getSupportFragmentManager().findFragmentById(R.id.content);
        talk.getView().findViewById(R.id.foreground).performClick();
        // The quest screen opened from the talk shows quest 1's task.
        QuestActivity quest = open(QuestActivity.class, shadowOf(home).getNextStartedActivity());
        idleUntil(() -> shown(quest).contains("Win 3 fights"));
    }

    @Test
    public void wonFightsPopUpTheQuestsProgressThenItsCompletion() throws Exception {
        LegendsActivity legends = open(LegendsActivity.class, new Intent(app, LegendsActivity.class));
        // the screen's own quest list comes first, so the fight's progress is measured from it
        idleUntil(() -> StandInSession.first(legends.getWindow().getDecorView(), RecyclerView.class).getAdapter() != null);
        // Attacks player 3, then fetches the task states; the progress popup is awaited only after
        // both have answered.
        LegendsScreensTest.<FightResult>await(cb -> app.fightManager.attack(3, cb));
        LegendsScreensTest.<ImmutableMap<Integer, Long>>await(cb -> app.questManager.getUserQuestTaskStates(cb));
        // One fight won before, plus this one, makes 2 of the 3.
        idleUntil(() -> popup(legends, QuestProgressFragment.class).contains("Win 3 fights: 2"));

        // Two more wins take the count to the 3 needed, so the next fetch brings the completion
        // popup.
        LegendsScreensTest.<FightResult>await(cb -> app.fightManager.attack(3, cb));
        LegendsScreensTest.<FightResult>await(cb -> app.fightManager.attack(3, cb));
        LegendsScreensTest.<ImmutableMap<Integer, Long>>await(cb -> app.questManager.getUserQuestTaskStates(cb));
        idleUntil(() -> popup(legends, QuestCompleteFragment.class).contains("Quest complete: The Lost Relic"));
    }
}
