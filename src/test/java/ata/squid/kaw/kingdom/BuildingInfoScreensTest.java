/*
 * Robolectric tests of the building info dialog, reached from two places: the player's own
 * kingdom, where the dialog can raze a building, and a scout result's kingdom view, where it only
 * shows details. info waits for the dialog fragment by its class-name tag and returns the decor
 * view of its window, where its buttons live. The razing test reads the bank balance before acting
 * and compares it once the server's answer has cleared the land.
 */
package ata.squid.kaw.kingdom;

import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TableRow;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import ata.common.ActivityUtils;
import ata.squid.common.fight.AttackCommonActivity;
import ata.squid.common.fight.FightDelegate;
import ata.squid.common.kingdom.KingdomCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.fight.FightResult;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;
import ata.squid.kaw.fight.AttackActivity;
import ata.squid.kaw.fight.ScoutResultActivity;

/** The building details: razing Aldric's level 2 Keep on land 1, and Cedric's scouted barracks, read only. */
@RunWith(RobolectricTestRunner.class)
public class BuildingInfoScreensTest {
    /**
     * Logs in before each test.
     */
    @Rule
    public final TestRule session = StandInSession.loggedIn();
    private final SquidApplication app = SquidApplication.sharedApplication;

    private static View info(FragmentActivity screen) {
        // Both screens add the info fragment under its class name as tag, so one lookup serves
        // both.
        String tag = KingdomBuildingInfoFragment.class.getName();
        idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // A DialogFragment's views sit in its dialog's window, not in the activity, so
        // findViewById on the screen would miss them.
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    @Test
    public void razingOwnBuildingRefundsPartOfItsCostAndClearsTheLand() throws Exception {
        KingdomActivity kingdom = open(KingdomActivity.class, ActivityUtils.appIntent(KingdomCommonActivity.class));
        idleUntil(() -> kingdom.findViewById(R.id.kingdom_row_1) != null);
        // Taken before razing, so the refund shows as a rise over this figure.
        long gold = app.accountStore.getBankAccount().getBalance();
        ((TableRow) kingdom.findViewById(R.id.kingdom_row_1)).getVirtualChildAt(1).performClick();
        // Child 1 of row 1 is land 1, since child 0 is the border cell. Pressing sell first raises
        // a confirmation dialog; nothing is sent yet.
        info(kingdom).findViewById(R.id.kingdom_info_sell).performClick();
        assertTrue(dialogTexts(), dialogTexts().contains("Only part of the cost is refunded."));
        // The latest dialog is the confirmation just raised; ok sends the razing.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.ok).performClick();
        // Land 1 is the slot with bit 1L; the wait ends when the answer has cleared its building.
        idleUntil(() -> app.accountStore.getProperty().getWorld(1).getLandSlot(1L).getBuilding() == null);
        // Only a rise is checked, since the exact refund depends on the building's cost.
        assertTrue(app.accountStore.getBankAccount().getBalance() > gold);
    }

    @Test
    public void scoutedEnemyBuildingShowsItsDetailsWithoutUpgradeOrSale() throws Exception {
        // scout(3) supplies the fight result that the attack screen shows, passed in as an extra
        // along with the SCOUT action.
        FightResult scouted = StandInSession.scout(3);
        AttackActivity result = open(AttackActivity.class, ActivityUtils.appIntent(AttackCommonActivity.class)
                .putExtra("fight_result", scouted).putExtra("action_id", FightDelegate.SCOUT));
        idleUntil(() -> result.findViewById(R.id.fight_result_scout_result) != null);
        result.findViewById(R.id.fight_result_scout_result).performClick();
        // The scout result button starts ScoutResultActivity; Robolectric holds that intent, and
        // the test opens the screen with it.
        ScoutResultActivity scout = open(ScoutResultActivity.class, shadowOf(result).getNextStartedActivity());
        idleUntil(() -> scout.findViewById(R.id.kingdom_row_1) != null);

        ((TableRow) scout.findViewById(R.id.kingdom_row_1)).getVirtualChildAt(1).performClick();
        // The same info dialog is used here, found by the same tag on the scout screen.
        View info = info(scout);
        assertTrue(texts(info), texts(info).contains("Barracks"));
        // For a building the player does not own, both buttons must be GONE, not merely disabled.
        assertEquals(View.GONE, info.findViewById(R.id.kingdom_info_upgrade).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.kingdom_info_sell).getVisibility());
    }
}
