/*
 * Drives the fight screens through Robolectric against the GameServer that StandInSession logs
 * into. Screens are opened with the intents their openers build, and the next intent each one
 * starts is read from its shadow. The first test follows one attack from the battle list row,
 * through the action dialog and the item picker's returned result, to the result screen and the
 * bank balance. The other two tests check the picker's result extras on their own, and the scout
 * path from the result screen to the report grid. Each test logs in itself, and the teardown
 * closes the screens and then stops the server.
 */
package ata.squid.kaw.fight;

import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.click;
import static ata.squid.kaw.StandInSession.row;
import static ata.squid.kaw.StandInSession.texts;
import static ata.squid.kaw.StandInSession.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ata.squid.kaw.StandInSession;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


import ata.common.ActivityUtils;
import ata.squid.common.fight.ActionSelectCommonFragment;
import ata.squid.common.fight.AttackCommonActivity;
import ata.squid.common.fight.BattleListCommonActivity;
import ata.squid.common.fight.FightDelegate;
import ata.squid.common.fight.ItemSelectCommonActivity;
import ata.squid.common.fight.ScoutResultCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.fight.FightResult;
import ata.squid.kaw.R;
import server.GameServer;

/**
 * The fight screens, each opened by the action and extras its opener sends: the battle list, the
 * item picker, the fight result and the scout report.
 */
@RunWith(RobolectricTestRunner.class)
public class FightScreensTest {

    /**
     * Runs after every test, so no test inherits open screens or server state from another; the
     * screens are closed before the server is stopped.
     */
    @After
    public void stopServer() {
        StandInSession.closeScreens();
        GameServer.stop();
    }

    @Test
    public void attackWithChosenItemsFromTheBattleListShowsTheGoldWon() throws Exception {
        // The application is kept so the balance can be read from its account store at the end.
        SquidApplication app = StandInSession.logIn();
        BattleListActivity list = open(BattleListActivity.class,
                ActivityUtils.appIntent(BattleListCommonActivity.class));
        ListView players = list.findViewById(R.id.battle_list_view);
        // The adapter is set only once the list has loaded, and the row lookup below needs it.
        idleUntil(() -> players.getAdapter() != null);
        row(players, "Cedric").findViewById(R.id.battle_list_item_attack_button).performClick();
        // The attack button adds the action dialog asynchronously, under its class name as tag, so
        // the test waits until the fragment manager can find it.
        idleUntil(() -> list.getSupportFragmentManager().findFragmentByTag(ActionSelectCommonFragment.class.getName()) != null);
        click(((DialogFragment) list.getSupportFragmentManager().findFragmentByTag(ActionSelectCommonFragment.class.getName())).getView(), "Attack");

        // Aldric owns attack items, so the picker comes first; its answer goes back to the list
        ShadowActivity shadow = shadowOf(list);
        // getNextStartedActivity removes the intent it returns, so this is the picker the list
        // started and cannot be read twice.
        Intent picker = shadow.getNextStartedActivity();
        assertEquals(ItemSelectCommonActivity.class.getName(), picker.getAction());
        // The picker must be told whose attack it is: 3 is the user id of the row chosen above.
        assertEquals(3, picker.getIntExtra("user_id", 0));
        // Delivers the picker's answer to the list as if the picker had finished with RESULT_OK;
        // the list reads the user, the action and item 201 from these extras to start the fight.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("user_id", 3)
                .putExtra("action_id", FightDelegate.ATTACK).putExtra("item_ids", new int[]{201}));
        // A one-element array lets the lambda keep the intent it consumed, since a lambda cannot
        // assign a local variable and a second getNextStartedActivity call would return another
        // intent.
        Intent[] shown = new Intent[1];
        idleUntil(() -> (shown[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(AttackCommonActivity.class.getName(), shown[0].getAction());

        // The result screen is opened with the very intent the list started, so its extras are the
        // ones the real flow produced.
        AttackActivity result = open(AttackActivity.class, shown[0]);
        idleUntil(() -> result.findViewById(R.id.fight_result_story) != null);
        String text = texts(result.getWindow().getDecorView());
        assertTrue(text, text.contains("You defeated Cedric.") && text.contains("Gold won\n100"));
        // After an attack the scout-report button stays hidden; the scout test checks the opposite
        // case.
        assertEquals(View.GONE, result.findViewById(R.id.fight_result_scout_result).getVisibility());
        // Checks that the 100 gold won was booked in the account store and not only shown on the
        // screen.
        assertEquals(5100, app.accountStore.getBankAccount().getBalance());
    }

    @Test
    public void itemPickerReturnsTheChosenItems() throws Exception {
        StandInSession.logIn();
        // The same extras the battle list puts on its picker intent: the target user 3 and the
        // attack action.
        Intent intent = ActivityUtils.appIntent(ItemSelectCommonActivity.class).putExtra("user_id", 3).putExtra("action_id", FightDelegate.ATTACK);
        ItemSelectActivity picker = open(ItemSelectActivity.class, intent);
        idleUntil(() -> picker.findViewById(R.id.item_select_grid) != null);

        // Select-all marks every offered item; a count of 1 together with the returned array {201}
        // shows exactly one attack item is on offer.
        picker.findViewById(R.id.item_select_select_all).performClick();
        assertEquals("1", texts(picker.findViewById(R.id.item_select_count)).trim());
        click(picker.getWindow().getDecorView(), "Continue");

        // Continue finishes the picker, so its answer is read from the shadow's stored result
        // intent rather than from a started activity.
        Intent answer = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertArrayEquals(new int[]{201}, answer.getIntArrayExtra("item_ids"));
        // The picker echoes the user and the action back so that its opener can resume the same
        // fight.
        assertEquals(3, answer.getIntExtra("user_id", 0));
        assertEquals(FightDelegate.ATTACK, answer.getIntExtra("action_id", 0));
    }

    @Test
    public void scoutReportShowsTheEnemyBuildings() throws Exception {
        StandInSession.logIn();
        BattleListActivity list = open(BattleListActivity.class,
                ActivityUtils.appIntent(BattleListCommonActivity.class));
        // The test waits until the list reports it is logged in before asking for a scout result.
        idleUntil(() -> list.isLoggedIn);
        FightResult scouted = StandInSession.scout(3);

        // The scout result goes in as a ready fight_result extra with the SCOUT action, so this
        // screen is tested without running a fight.
        AttackActivity result = open(AttackActivity.class, ActivityUtils.appIntent(AttackCommonActivity.class)
                .putExtra("fight_result", scouted).putExtra("action_id", FightDelegate.SCOUT));
        idleUntil(() -> result.findViewById(R.id.fight_result_scout_result) != null);
        // A scout result hides the post-to-wall control, which is the opposite of the attack case
        // where the scout button is hidden.
        assertEquals(View.GONE, result.findViewById(R.id.fight_result_post_wall).getVisibility());
        result.findViewById(R.id.fight_result_scout_result).performClick();
        Intent report = shadowOf(result).getNextStartedActivity();
        assertEquals(ScoutResultCommonActivity.class.getName(), report.getAction());

        ScoutResultActivity scout = open(ScoutResultActivity.class, report);
        idleUntil(() -> scout.findViewById(R.id.kingdom_row_1) != null);
        // Cedric's barracks stands on the first land of world 1; the next land is empty
        TableRow row = scout.findViewById(R.id.kingdom_row_1);
        // An occupied land is drawn at full alpha (255), an empty one at about half (127); the
        // child indexes are the land slots in the first kingdom row.
        assertEquals(255, ((ImageView) row.getVirtualChildAt(1)).getImageAlpha());
        assertEquals(127, ((ImageView) row.getVirtualChildAt(2)).getImageAlpha());
        // The explore button stays hidden on a report about another player's kingdom.
        assertEquals(View.GONE, scout.findViewById(R.id.kingdom_explore_button).getVisibility());
    }
}
