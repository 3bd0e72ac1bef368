package ata.squid.kaw.groupmission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.groupmission.GroupMissionActionSelectCommonActivity;
import ata.squid.common.groupmission.GroupMissionBattleLogsCommonActivity;
import ata.squid.common.groupmission.GroupMissionItemSelectCommonActivity;
import ata.squid.common.groupmission.GroupMissionStatusCommonActivity;
import ata.squid.common.party.PartySelectionCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;
import ata.squid.kaw.guild.HappyPeriodPurchaseFragment;
import server.GameServer;

/**
 * The group mission screens against the stand-in, where Aldric's guild Iron Wolves runs instance 1
 * of "The Siege of Greyhold" (walls at 100 of 100) and Aldric has 50 points.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMissionScreensTest {
    @Before
    public void login() throws Exception {
        GameServer.start();
        SquidApplication app = SquidApplication.sharedApplication;
        Bundle params = new Bundle();
        params.putString("refresh_token", "rt-1");
        app.setupApplication("refresh_token", params, new RemoteClient.Callback<JSONObject>() {
            public void onSuccess(JSONObject response) { }
            public void onFailure(RemoteClient.Failure failure) { fail(String.valueOf(failure)); }
        });
        waitFor(app::isLoggedIn);
    }

    @After
    public void stopServer() {
        GameServer.stop();
    }

    private static Intent instance(Class<? extends Activity> action) {
        return ActivityUtils.appIntent(action).putExtra("instance_id", 1).putExtra("guild_id", 1);
    }

    @Test
    public void selectionListsTheSeriesAndForfeitsTheRunningMission() {
        GroupMissionSelectionActivity selection = Robolectric.buildActivity(GroupMissionSelectionActivity.class,
                ActivityUtils.appIntent(PartySelectionCommonActivity.class).putExtra("guild_id", 1)).setup().get();
        waitFor(() -> selection.findViewById(R.id.gm_missions) != null);
        View rows = selection.findViewById(R.id.gm_missions);
        // The series header opens its missions
        ((View) rows.getParent()).performClick();
        assertTrue(shown(selection), shown(selection).contains("The Siege of Greyhold") && shown(selection).contains("The Frost Giant"));
        // The running mission offers a forfeit; the locked one cannot be engaged
        assertTrue(((ViewGroup) rows).getChildAt(0).findViewById(R.id.gm_engage_button).isEnabled());
        assertFalse(((ViewGroup) rows).getChildAt(1).findViewById(R.id.gm_engage_button).isEnabled());

        ((ViewGroup) rows).getChildAt(0).findViewById(R.id.gm_engage_button).performClick();
        click(dialog(), "OK");
        waitFor(() -> SquidApplication.sharedApplication.accountStore.getOngoingGroupMissionInstance() == null);
    }

    @Test
    public void statusShowsTheTargetAndAnAttackBreaksTheWalls() {
        GroupMissionStatusActivity status = Robolectric.buildActivity(GroupMissionStatusActivity.class,
                instance(GroupMissionStatusCommonActivity.class)).setup().get();
        waitFor(() -> shown(status).contains("100%"));
        assertTrue(shown(status), shown(status).contains("Walls") && shown(status).contains("Gate: 30 / 30"));

        // Attack: pick the action, then the items, as the delegate opens the two screens
        status.findViewById(R.id.gm_target_attack).performClick();
        Intent toActions = shadowOf(status).getNextStartedActivity();
        assertEquals(GroupMissionActionSelectCommonActivity.class.getCanonicalName(), toActions.getAction());
        GroupMissionActionSelectActivity actions = Robolectric.buildActivity(GroupMissionActionSelectActivity.class, new Intent(toActions)).setup().get();
        actions.findViewById(R.id.gm_action_attack).performClick();
        shadowOf(status).receiveResult(toActions, Activity.RESULT_OK, shadowOf(actions).getResultIntent());

        Intent toItems = shadowOf(status).getNextStartedActivity();
        assertEquals(GroupMissionItemSelectCommonActivity.class.getCanonicalName(), toItems.getAction());
        GroupMissionItemSelectActivity items = Robolectric.buildActivity(GroupMissionItemSelectActivity.class, new Intent(toItems)).setup().get();
        shadowOf(status).receiveResult(toItems, Activity.RESULT_OK, items.generateResult(new int[]{201}));
        waitFor(() -> shown(status).contains("85%"));

        // The battle log shows the attack
        status.onBattleLog(null);
        Intent toLog = shadowOf(status).getNextStartedActivity();
        assertEquals(GroupMissionBattleLogsCommonActivity.class.getCanonicalName(), toLog.getAction());
        GroupMissionBattleLogsActivity log = Robolectric.buildActivity(GroupMissionBattleLogsActivity.class, toLog).setup().get();
        waitFor(() -> shown(log).contains("You hit the walls for 15 damage."));
    }

    @Test
    public void happyPeriodNeedsEnoughPointsThenStartsItsTimer() {
        GroupMissionStatusActivity status = Robolectric.buildActivity(GroupMissionStatusActivity.class,
                instance(GroupMissionStatusCommonActivity.class)).setup().get();
        waitFor(() -> shown(status).contains("100%"));
        status.findViewById(R.id.gm_happy_period_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment buy = (DialogFragment) status.getSupportFragmentManager().findFragmentByTag(HappyPeriodPurchaseFragment.class.getName());
        Spinner hours = buy.getView().findViewById(R.id.happy_period_purchase_spinner);

        // 4 hours at 15 points cost 60 of Aldric's 50
        hours.setSelection(3);
        buy.getView().findViewById(R.id.happy_period_purchase_buy).performClick();
        waitFor(() -> texts(dialog()).contains("You do not have enough points."));
        ShadowDialog.getLatestDialog().dismiss();

        hours.setSelection(1);
        buy.getView().findViewById(R.id.happy_period_purchase_buy).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Happy period bought!", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        assertEquals(View.VISIBLE, status.findViewById(R.id.gm_happy_period_active).getVisibility());
        assertTrue(SquidApplication.sharedApplication.accountStore.getGuildInfo().getHappyPeriodExpiry()
                > SquidApplication.sharedApplication.getCurrentServerTime() + 3600);
    }

    @Test
    public void statusOfAnInstanceThePlayerDoesNotHaveCloses() {
        GroupMissionStatusActivity status = Robolectric.buildActivity(GroupMissionStatusActivity.class,
                ActivityUtils.appIntent(GroupMissionStatusCommonActivity.class).putExtra("instance_id", 99)).setup().get();
        assertTrue(status.isFinishing());
    }

    // ---- reading and driving screens ----

    private static String shown(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && view.isShown()) text.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) text.append(texts(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    private static View dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? new View(SquidApplication.sharedApplication) : dialog.getWindow().getDecorView();
    }

    /** Clicks the first view of the tree that shows the text. */
    private static void click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
            return;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (!texts(((ViewGroup) view).getChildAt(i)).contains(text)) continue;
            click(((ViewGroup) view).getChildAt(i), text);
            return;
        }
        fail("nothing shows " + text);
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
