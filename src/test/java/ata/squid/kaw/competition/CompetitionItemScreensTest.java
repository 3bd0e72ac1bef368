/*
 * Drives the competition list and item screens under Robolectric, with the logged-in session that
 * the rule sets up for each test. The helpers search an activity's fragment manager for a fragment
 * of a given type whose view exists, then read the rows of its RecyclerView. They return null or
 * an empty string until that view and its rows exist, so every call sits inside idleUntil or
 * waitFor. openFromList goes through the same steps a player does: list, tab, row, then the item
 * screen opened from the intent the row started.
 */
package ata.squid.kaw.competition;

import static ata.squid.kaw.StandInSession.first;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.rows;
import static ata.squid.kaw.StandInSession.shown;
import static ata.squid.kaw.StandInSession.texts;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ata.squid.common.competition.CompetitionUtils;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;
import ata.squid.kaw.competition.competition_lists.CompetitionActiveListFragment;
import ata.squid.kaw.competition.competition_lists.CompetitionFinishedListFragment;
import ata.squid.kaw.competition.competition_lists.CompetitionUpcomingListFragment;

/**
 * A competition opened from its row in the list: instance 1 runs (Aldric's 150 points make level 1 ready to
 * collect), 2 is upcoming, 3 is over.
 */
@RunWith(RobolectricTestRunner.class)
public class CompetitionItemScreensTest {
    @Rule
    public final TestRule session = StandInSession.loggedIn();
    private final SquidApplication app = SquidApplication.sharedApplication;

    /** The first row of the list fragment of the given type, once its list shows one. */
    private static View firstRow(CompetitionActivity list, Class<? extends Fragment> type) {
        // This returns the first row of the first matching fragment whose list already has
        // children. Fragments without a view or with an empty list are skipped.
        for (Fragment f : list.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) {
                RecyclerView rows = first(f.getView(), RecyclerView.class);
                if (rows != null && rows.getChildCount() > 0) return rows.getChildAt(0);
            }
        return null;
    }

    private static View collectButton(CompetitionItemActivity item) {
        // The collect button is looked up anew on each call, so the polls below see the view once
        // the info fragment has one.
        for (Fragment f : item.getSupportFragmentManager().getFragments())
            if (f instanceof CompetitionInfoFragment && f.getView() != null) return f.getView().findViewById(R.id.competition_info_collect_button);
        return null;
    }

    /** The texts of the rows of a page's list (its fragment's type and list id), each built by its adapter. */
    private static String page(CompetitionItemActivity item, Class<? extends Fragment> type, int list) {
        // The row texts of every matching fragment are joined in fragment-manager order. The
        // result is empty while no such fragment has a view.
        StringBuilder sb = new StringBuilder();
        for (Fragment f : item.getSupportFragmentManager().getFragments()) {
            if (!type.isInstance(f) || f.getView() == null) continue;
            for (View row : rows(f.getView().findViewById(list))) sb.append(texts(row));
        }
        return sb.toString();
    }

    /** Opens the competition list on the tab, clicks the first row of its list and opens the screen it starts. */
    private CompetitionItemActivity openFromList(int tab, Class<? extends Fragment> type) {
        CompetitionActivity list = open(CompetitionActivity.class, new Intent(app, CompetitionActivity.class));
        // The tab is clicked only once the view pager has an adapter, so that the click has pages
        // to act on.
        idleUntil(() -> ((ViewPager) list.findViewById(R.id.competition_view_pager)).getAdapter() != null);
        list.findViewById(tab).performClick();
        idleUntil(() -> firstRow(list, type) != null);
        firstRow(list, type).performClick();
        // Robolectric records the started activity instead of launching it. Opening its intent by
        // hand gives the item screen exactly the extras that the row sent.
        Intent next = shadowOf(list).getNextStartedActivity();
        return open(CompetitionItemActivity.class, next);
    }

    @Test
    public void runningCompetitionShowsItsPointsAndCollectsTheReadyLevel() throws Exception {
        CompetitionItemActivity item = openFromList(R.id.competition_active_btn, CompetitionActiveListFragment.class);
        assertEquals(1, item.competitionInstanceId);
        // The name and the collect button both appear only after loading, so the wait covers both
        // before the click.
        idleUntil(() -> shown(item).contains("Battle Frenzy") && collectButton(item) != null && collectButton(item).isShown());
        // The balance is captured before the click. Collecting level 1 must then add exactly 500,
        // so 1000 would become 1500.
        long gold = app.accountStore.getBankAccount().getBalance();
        collectButton(item).performClick();
        // The progress of instance 1 must record level 1 as collected.
        idleUntil(() -> app.competitionStore.competitionProgresses.get(1).levelsCollected.contains(1));
        idleUntil(() -> app.accountStore.getBankAccount().getBalance() == gold + 500);
    }

    @Test
    public void upcomingCompetitionOpensItsInfo() throws Exception {
        CompetitionItemActivity item = openFromList(R.id.competition_upcoming_btn, CompetitionUpcomingListFragment.class);
        assertEquals(2, item.competitionInstanceId);
        idleUntil(() -> shown(item).contains("Battle Frenzy"));
        // each reward level shows its rank
        String info = page(item, CompetitionInfoFragment.class, R.id.competition_item_info_recycler_view);
        // The page text is passed as the failure message, so a failed check shows what the list
        // held.
        assertTrue(info, info.contains("Bronze") && info.contains("Silver") && info.contains("Gold"));
    }

    @Test
    public void aCompetitionWithoutTheUsersProgressOpensItsInfoWithNothingToCollect() throws Exception {
        CompetitionActivity list = open(CompetitionActivity.class, new Intent(app, CompetitionActivity.class));
        // The test waits until the store holds instance 2, then drops its progress. The item
        // screen, opened with the intent that CompetitionUtils builds for it, then has no progress
        // to show.
        idleUntil(() -> app.competitionStore.competitionInstances.containsKey(2));
        app.competitionStore.competitionProgresses.remove(2);
        CompetitionItemActivity item = open(CompetitionItemActivity.class,
                CompetitionUtils.getCompetitionActivityIntent(app.competitionStore.competitionInstances.get(2), list));
        idleUntil(() -> collectButton(item) != null);
        // The button exists but is not shown, since nothing can be collected without progress.
        assertFalse(collectButton(item).isShown());
    }

    @Test
    public void finishedCompetitionShowsItsLeaderboard() throws Exception {
        CompetitionItemActivity item = openFromList(R.id.competition_ended_btn, CompetitionFinishedListFragment.class);
        assertEquals(3, item.competitionInstanceId);
        // The leaderboard tab is opened, and then waitFor polls until both player names appear in
        // its list.
        item.findViewById(R.id.competition_item_leaderboard_tab_btn).performClick();
        waitFor(() -> page(item, CompetitionLeaderboardFragment.class, R.id.competition_leaderboard_recycler_view).contains("Brienne")
                && page(item, CompetitionLeaderboardFragment.class, R.id.competition_leaderboard_recycler_view).contains("Cedric"));
    }
}
