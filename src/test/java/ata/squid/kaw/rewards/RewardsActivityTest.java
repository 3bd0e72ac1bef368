/*
 * Opens the reward inbox with the logged-in session from the rule and reads its two tabs through
 * their RewardsTabFragment lists. page returns an empty string until a tab has a view, so the
 * waits simply poll it. Collecting removes a reward from the current tab, changes the account
 * store and the reward manager's count, and sends that count to the listeners. The home-screen
 * test checks the count reaching the home screen's button while that screen is paused.
 */
package ata.squid.kaw.rewards;

import static ata.squid.kaw.StandInSession.texts;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.squid.common.rewards.RewardsCommonActivity;
import ata.core.clients.RemoteClient;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.rewards.UserRewardPacket;
import ata.squid.kaw.HomeActivity;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The reward inbox opened as the home screen's reward button opens it: Aldric collects his welcome
 * gift, which then shows in the history tab, and the badge count follows; his daily supplies give
 * their item and wait for the next day.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsActivityTest {
    @Rule
    public final TestRule session = StandInSession.loggedIn();
    private final SquidApplication app = SquidApplication.sharedApplication;
    private RewardsActivity activity;

    @Test
    public void collectsARewardAndShowsItInTheHistory() {
        List<Integer> badge = new ArrayList<>();
        // Every count the manager reports is recorded, so the last entry is the latest value.
        app.rewardManager.addRewardUpdateListener(badge::add);
        long gold = app.accountStore.getBankAccount().getBalance();
        open();
        waitFor(() -> page(0).contains("Welcome gift") && page(0).contains("Daily supplies"));

        collect("Welcome gift");
        waitFor(() -> !page(0).contains("Welcome gift"));
        // The welcome gift adds exactly 500 gold. One of the two rewards is left uncollected, so
        // the last reported count is 1.
        assertEquals(gold + 500, app.accountStore.getBankAccount().getBalance());
        assertEquals(1, (int) badge.get(badge.size() - 1));

        activity.findViewById(R.id.rewards_history_tab_button).performClick();
        // The history tab lists the gift just collected along with an earlier guild bonus.
        waitFor(() -> page(1).contains("Welcome gift") && page(1).contains("Guild bonus"));
        assertTrue(activity.findViewById(R.id.rewards_history_tab_button).isSelected());
    }

    @Test
    public void collectedRepeatRewardGivesItsItemAndWaitsForItsNextTime() {
        open();
        waitFor(() -> page(0).contains("Daily supplies"));
        collect("Daily supplies");
        waitFor(() -> !page(0).contains("Daily supplies"));
        assertEquals(1, app.rewardManager.uncollectedRewardsCount);
        assertEquals(4, app.accountStore.getInventory().getItem(101).getCount()); // the one 101 it gives, at once

        // Opened again, the inbox shows the repeat reward counting down to tomorrow, not collectable
        activity.finish();
        open();
        waitFor(() -> page(0).contains("Daily supplies"));
        View cell = cell("Daily supplies");
        assertFalse(cell.findViewById(R.id.reward_collect_button).isEnabled());
        // (?s) lets .* span the newlines between row texts. The countdown must read either 1d
        // 00:mm:ss or 20 to 23 hours, so a wait of 23:59:58 matches.
        assertTrue(texts(cell).matches("(?s).*(1d 00|2[0-3]):[0-5]\\d:[0-5]\\d.*"));
    }

    @Test
    public void homeScreensRewardsButtonOpensTheInboxAndTheCountsItLoadsReachThePausedHomeScreensButton() {
        // setup() creates, starts and resumes the home screen.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        ActionBar bar = StandInSession.first(home.get().getWindow().getDecorView(), ActionBar.class);
        ImageButton button = null;
        for (int i = 0; i < bar.getActionCount(); i++) {
            // The rewards button is found by the RewardsAction tag on its bar action.
            if (bar.getActionAt(i).getTag() instanceof RewardsActivity.RewardsAction) button = bar.getActionAt(i).findViewById(R.id.actionbar_item);
        }
        // The drawable is cleared first, so a drawable found later must have been set after this
        // point.
        button.setImageDrawable(null);
        button.performClick();
        home.pause(); // as the inbox opening on top pauses it, which takes the actions before the rewards button off its bar
        // The intent the button started is opened as the rewards screen.
        activity = StandInSession.open(RewardsActivity.class, shadowOf(home.get()).getNextStartedActivity());
        waitFor(() -> page(0).contains("Welcome gift"));
        assertTrue(button.getDrawable() instanceof AnimationDrawable); // the inbox's two rewards open the chest
        // The home screen is stopped and destroyed so it does not outlast the test.
        home.stop().destroy();
    }

    @Test
    public void theInboxLoadAnswersItsCallerOnceWithTheCountAlreadyUpdated() {
        List<Integer> countsSeen = new ArrayList<>();
        // The manager is called directly. onSuccess records the uncollected count as it stands
        // when the callback runs.
        app.rewardManager.getCurrentUserRewards(new RemoteClient.Callback<UserRewardPacket>() {
            @Override
            public void onSuccess(UserRewardPacket packet) {
                countsSeen.add(app.rewardManager.uncollectedRewardsCount);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
            }
        });
        waitFor(() -> !countsSeen.isEmpty());
        // Equality with a one-element list shows that onSuccess ran exactly once and already saw
        // the count of 2.
        assertEquals(List.of(2), countsSeen); // the welcome gift and the daily supplies
    }

    private void open() {
        // The intent names the common class, as callers build it, while the screen opened is the
        // app's subclass.
        activity = StandInSession.open(RewardsActivity.class, ActivityUtils.appIntent(RewardsCommonActivity.class));
    }

    private void collect(String headline) {
        cell(headline).findViewById(R.id.reward_collect_button).performClick();
    }

    private View cell(String headline) {
        RecyclerView list = list(0);
        // Only rows the list has laid out as children are searched. Asking for a headline not
        // shown fails the test with an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(headline)) return list.getChildAt(i);
        }
        throw new AssertionError(headline + " not shown");
    }

    /** The texts of the list of tab 0 (current) or 1 (history). */
    private String page(int tab) {
        RecyclerView list = list(tab);
        // Before the tab fragment has a view, this gives an empty string, so the callers' waits
        // keep polling.
        return list == null ? "" : texts(list);
    }

    private RecyclerView list(int tab) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Tab 1 selects the fragment flagged as the history tab, and tab 0 the other one.
            if (fragment instanceof RewardsTabFragment && ((RewardsTabFragment) fragment).isHistoryTab == (tab == 1) && fragment.getView() != null) {
                return (RecyclerView) fragment.getView().findViewById(R.id.rewards_list);
            }
        }
        return null;
    }
}
