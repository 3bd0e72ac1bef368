package ata.squid.kaw.competition;

import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.shown;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ata.core.clients.RemoteClient;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.kaw.R;
import ata.squid.kaw.competition.competition_lists.CompetitionActiveListFragment;
import ata.squid.kaw.StandInSession;

/**
 * The competition screen against the stand-in, where competition 1 "Battle Frenzy" runs (instance 1,
 * Aldric has 150 points, so level 1 is ready to collect), instance 2 is upcoming and 3 is over.
 */
@RunWith(RobolectricTestRunner.class)
public class CompetitionScreensTest {
    @Rule
    public final TestRule session = StandInSession.loggedIn();
    private final SquidApplication app = SquidApplication.sharedApplication;

    /**
     * Maps instances to their instanceId in list order, so the assertions compare plain lists of
     * ids.
     */
    private static List<Integer> ids(List<CompetitionInstance> instances) {
        List<Integer> ids = new ArrayList<>();
        for (CompetitionInstance i : instances) ids.add(i.instanceId);
        return ids;
    }

    /**
     * Takes the collect button of the first active-list fragment that has a view, and is null
     * until one is attached.
     */
    private static View collectButton(CompetitionActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof CompetitionActiveListFragment && f.getView() != null) return f.getView().findViewById(R.id.competition_list_item_collect_btn);
        return null;
    }

    @Test
    public void activeTabListsTheRunningCompetitionAndCollectsItsReward() throws Exception {
        CompetitionActivity screen = open(CompetitionActivity.class, new Intent(app, CompetitionActivity.class));
        idleUntil(() -> shown(screen).contains("Battle Frenzy"));
        assertTrue(shown(screen), shown(screen).contains("Competition has not started yet"));
        idleUntil(() -> collectButton(screen) != null && collectButton(screen).getVisibility() == View.VISIBLE);
        View collect = collectButton(screen);
        collect.performClick();
        idleUntil(() -> app.competitionStore.competitionProgresses.get(1).levelsCollected.contains(1));
        assertTrue(app.competitionStore.competitionProgresses.get(1).uncollectedLevels.isEmpty());
    }

    @Test
    public void openListFollowsTheStoreTheCompetitionPollUpdates() throws Exception {
        CompetitionActivity screen = open(CompetitionActivity.class, new Intent(app, CompetitionActivity.class));
        idleUntil(() -> collectButton(screen) != null && collectButton(screen).getVisibility() == View.VISIBLE);
        // A one-element array lets the anonymous callback write a value that the lambda in
        // idleUntil can read.
        final Object[] answer = new Object[1];
        RemoteClient.Callback<Object> keep = new RemoteClient.Callback<Object>() {
            public void onSuccess(Object result) { answer[0] = result; }
            public void onFailure(RemoteClient.Failure failure) { answer[0] = failure; }
        };
        // The collect goes through the manager rather than the screen's button, so the screen only
        // learns of it when the store changes.
        app.competitionManager.collectRewards(1, 1, 1, false, (RemoteClient.Callback) keep); // the level is collected elsewhere
        idleUntil(() -> answer[0] != null);
        app.competitionManager.getCompetitionGameState((RemoteClient.Callback) keep); // updates the store as the poll does
        // The button leaves the visible state once the refreshed progress has no level left to
        // collect.
        waitFor(() -> collectButton(screen).getVisibility() != View.VISIBLE);
    }

    @Test
    public void gameStateSplitsCompetitionsAndRefusesASecondCollect() throws Exception {
        final Object[] answer = new Object[1];
        RemoteClient.Callback<Object> keep = new RemoteClient.Callback<Object>() {
            public void onSuccess(Object result) { answer[0] = result; }
            public void onFailure(RemoteClient.Failure failure) { answer[0] = failure; }
        };
        app.competitionManager.getCompetitionGameState((RemoteClient.Callback) keep);
        idleUntil(() -> answer[0] != null);
        assertEquals(List.of(1), ids(app.competitionStore.getActiveCompetitions()));
        assertEquals(List.of(2), ids(app.competitionStore.getUpcomingCompetitions()));
        assertEquals(List.of(3), ids(app.competitionStore.getFinishedCompetitions()));

        // The first collect of level 1 succeeds and the second must come back as a Failure. The
        // answer is cleared before each call, so every wait sees only its own reply.
        for (int i = 0; i < 2; i++) {
            answer[0] = null;
            app.competitionManager.collectRewards(1, 1, 1, false, (RemoteClient.Callback) keep);
            idleUntil(() -> answer[0] != null);
        }
        // The answer is passed as the assertion message, so a failed check shows what actually
        // came back.
        assertTrue(String.valueOf(answer[0]), answer[0] instanceof RemoteClient.Failure
                && String.valueOf(((RemoteClient.Failure) answer[0]).friendlyMessage).contains("There is no reward to collect."));
    }
}
