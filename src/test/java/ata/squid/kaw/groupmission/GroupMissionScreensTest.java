/*
 * Drives the group mission screens through Robolectric with a logged-in session supplied by a
 * rule. Each screen is opened with the action and extras its opener uses. Where the flow crosses
 * screens, the test reads the started intent from the opener's shadow, opens that screen itself,
 * and hands its result back with receiveResult. The tests cover the mission list and its forfeit,
 * an attack from the status screen that lowers the walls, buying a happy period with too few and
 * then enough points, and an unknown instance.
 */
package ata.squid.kaw.groupmission;

import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.clickDialogButton;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.shown;
import static ata.squid.kaw.StandInSession.toast;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ata.common.ActivityUtils;
import ata.squid.common.groupmission.GroupMissionActionSelectCommonActivity;
import ata.squid.common.groupmission.GroupMissionBattleLogsCommonActivity;
import ata.squid.common.groupmission.GroupMissionItemSelectCommonActivity;
import ata.squid.common.groupmission.GroupMissionStatusCommonActivity;
import ata.squid.common.party.PartySelectionCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;
import ata.squid.kaw.guild.HappyPeriodPurchaseFragment;

/**
 * The group mission screens against the stand-in, where Aldric's guild Iron Wolves runs instance 1
 * of "The Siege of Greyhold" (walls at 100 of 100) and Aldric has 50 points.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMissionScreensTest {
    /**
     * The rule from StandInSession.loggedIn wraps every test; no test here logs in on its own.
     */
    @Rule
    public final TestRule session = StandInSession.loggedIn();

    /**
     * Builds an intent for instance 1 of guild 1; the unknown-instance test builds its own intent,
     * with no guild_id.
     */
    private static Intent instance(Class<? extends Activity> action) {
        return ActivityUtils.appIntent(action).putExtra("instance_id", 1).putExtra("guild_id", 1);
    }

    @Test
    public void selectionListsTheSeriesAndForfeitsTheRunningMission() {
        GroupMissionSelectionActivity selection = open(GroupMissionSelectionActivity.class,
                ActivityUtils.appIntent(PartySelectionCommonActivity.class).putExtra("guild_id", 1));
        // The mission rows are added once the list has loaded.
        waitFor(() -> selection.findViewById(R.id.gm_missions) != null);
        View rows = selection.findViewById(R.id.gm_missions);
        // The series header opens its missions
        ((View) rows.getParent()).performClick();
        // shown is called again for each check because it reads whatever the screen displays at
        // that moment.
        assertTrue(shown(selection), shown(selection).contains("The Siege of Greyhold") && shown(selection).contains("The Frost Giant"));
        // The running mission offers a forfeit; the locked one cannot be engaged
        assertTrue(((ViewGroup) rows).getChildAt(0).findViewById(R.id.gm_engage_button).isEnabled());
        assertFalse(((ViewGroup) rows).getChildAt(1).findViewById(R.id.gm_engage_button).isEnabled());

        ((ViewGroup) rows).getChildAt(0).findViewById(R.id.gm_engage_button).performClick();
        // The forfeit asks for confirmation; only after OK is the instance dropped, which is what
        // the wait below looks for.
        clickDialogButton("OK");
        // The account store's ongoing instance becoming null is the proof that the forfeit reached
        // the server.
        waitFor(() -> SquidApplication.sharedApplication.accountStore.getOngoingGroupMissionInstance() == null);
    }

    @Test
    public void statusShowsTheTargetAndAnAttackBreaksTheWalls() {
        GroupMissionStatusActivity status = open(GroupMissionStatusActivity.class,
                instance(GroupMissionStatusCommonActivity.class));
        // The walls start at 100 of 100, so "100%" appears once the status has loaded.
        waitFor(() -> shown(status).contains("100%"));
        assertTrue(shown(status), shown(status).contains("Walls") && shown(status).contains("Gate: 30 / 30"));

        // Attack: pick the action, then the items, as the delegate opens the two screens
        status.findViewById(R.id.gm_target_attack).performClick();
        // The status screen opens the action picker first and the item picker only after the
        // action comes back.
        Intent toActions = shadowOf(status).getNextStartedActivity();
        assertEquals(GroupMissionActionSelectCommonActivity.class.getCanonicalName(), toActions.getAction());
        // The started intent is copied before the picker is opened with it.
        GroupMissionActionSelectActivity actions = open(GroupMissionActionSelectActivity.class, new Intent(toActions));
        actions.findViewById(R.id.gm_action_attack).performClick();
        // Handing the picker's own result intent back to the status screen is what makes it start
        // the item picker next.
        shadowOf(status).receiveResult(toActions, Activity.RESULT_OK, shadowOf(actions).getResultIntent());

        // This intent exists only because the attack action was returned above; another action
        // could take a different path.
        Intent toItems = shadowOf(status).getNextStartedActivity();
        assertEquals(GroupMissionItemSelectCommonActivity.class.getCanonicalName(), toItems.getAction());
        GroupMissionItemSelectActivity items = open(GroupMissionItemSelectActivity.class, new Intent(toItems));
        // generateResult builds the picker's answer for item 201 without driving its grid.
        shadowOf(status).receiveResult(toItems, Activity.RESULT_OK, items.generateResult(new int[]{201}));
        // A 15-damage hit on walls of 100 leaves 85 of 100, shown as 85%.
        waitFor(() -> shown(status).contains("85%"));

        // The battle log shows the attack
        status.onBattleLog(null);
        Intent toLog = shadowOf(status).getNextStartedActivity();
        assertEquals(GroupMissionBattleLogsCommonActivity.class.getCanonicalName(), toLog.getAction());
        GroupMissionBattleLogsActivity log = open(GroupMissionBattleLogsActivity.class, toLog);
        waitFor(() -> shown(log).contains("You hit the walls for 15 damage."));
    }

    @Test
    public void happyPeriodNeedsEnoughPointsThenStartsItsTimer() {
        GroupMissionStatusActivity status = open(GroupMissionStatusActivity.class,
                instance(GroupMissionStatusCommonActivity.class));
        waitFor(() -> shown(status).contains("100%"));
        status.findViewById(R.id.gm_happy_period_button).performClick();
        // The purchase dialog is added asynchronously; idling the main looper commits it before
        // the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment buy = (DialogFragment) status.getSupportFragmentManager().findFragmentByTag(HappyPeriodPurchaseFragment.class.getName());
        Spinner hours = buy.getView().findViewById(R.id.happy_period_purchase_spinner);

        // 4 hours at 15 points cost 60 of Aldric's 50
        hours.setSelection(3);
        buy.getView().findViewById(R.id.happy_period_purchase_buy).performClick();
        waitFor(() -> dialogTexts().contains("You do not have enough points."));
        // The refusal dialog is dismissed so the same purchase fragment can try again and later
        // dialog checks do not see it.
        ShadowDialog.getLatestDialog().dismiss();

        // Index 1 is 2 hours, 30 points at 15 per hour, which fits in the 50 points.
        hours.setSelection(1);
        buy.getView().findViewById(R.id.happy_period_purchase_buy).performClick();
        waitFor(() -> toast() != null);
        assertEquals("Happy period bought!", toast());
        assertEquals(View.VISIBLE, status.findViewById(R.id.gm_happy_period_active).getVisibility());
        // Two hours from now lie past the one-hour bound, so this checks that the expiry was set
        // into the future and not its exact value.
        assertTrue(SquidApplication.sharedApplication.accountStore.getGuildInfo().getHappyPeriodExpiry()
                > SquidApplication.sharedApplication.getCurrentServerTime() + 3600);
    }

    @Test
    public void statusOfAnInstanceThePlayerDoesNotHaveCloses() {
        GroupMissionStatusActivity status = open(GroupMissionStatusActivity.class,
                ActivityUtils.appIntent(GroupMissionStatusCommonActivity.class).putExtra("instance_id", 99));
        // No wait is needed: the screen already finishes while it is being opened when the player
        // has no instance 99.
        assertTrue(status.isFinishing());
    }
}
