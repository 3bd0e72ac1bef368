package ata.squid.kaw.battle;

import static ata.squid.kaw.StandInSession.click;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.row;
import static ata.squid.kaw.StandInSession.texts;
import static ata.squid.kaw.StandInSession.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ata.squid.common.fight.ActionSelectCommonFragment;
import ata.squid.common.fight.AttackCommonActivity;
import ata.squid.common.fight.FightDelegate;
import ata.squid.common.widget.OutOfTroopsDialogBase;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.fight.FightResult;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;
import ata.squid.kaw.mission.MissionDetailFragment;
import server.GameServer;

/**
 * The combat screen as Home's battle button opens it: the battle page lists opponents and starts
 * an action against one, the missions page shows the mission grid and the unlock hint, and a mission
 * beyond the army's strength offers a regen.
 */
@RunWith(RobolectricTestRunner.class)
public class CombatActivityTest {
    private CombatActivity combat;
    private ListView players;

    @Before
    public void open() throws Exception {
        SquidApplication app = StandInSession.logIn();
        combat = StandInSession.open(CombatActivity.class, new Intent(app, CombatActivity.class));
        // The battle list is waited for until it exists and has an adapter, since the page may be
        // built after setup.
        idleUntil(() -> combat.findViewById(R.id.battle_list_view) != null
                && ((ListView) combat.findViewById(R.id.battle_list_view)).getAdapter() != null);
        players = combat.findViewById(R.id.battle_list_view);
    }

    @After
    public void stopServer() {
        StandInSession.closeScreens();
        GameServer.stop();
    }

    private void act(String opponent, String action) {
        // row() builds a fresh row. Its attack button opens the action-select fragment, found by
        // its class-name tag, and click() then matches the action's exact label.
        row(players, opponent).findViewById(R.id.battle_list_item_attack_button).performClick();
        String tag = ActionSelectCommonFragment.class.getName();
        idleUntil(() -> combat.getSupportFragmentManager().findFragmentByTag(tag) != null);
        click(((DialogFragment) combat.getSupportFragmentManager().findFragmentByTag(tag)).getView(), action);
    }

    @Test
    public void scoutingAnOpponentOpensTheFightResult() {
        assertTrue(texts(row(players, "Cedric")).contains("Easy"));
        act("Cedric", "Scout");

        Intent[] shown = new Intent[1];
        // A one-slot array lets the lambda store the intent it polls for; getNextStartedActivity
        // consumes it.
        idleUntil(() -> (shown[0] = shadowOf(combat).getNextStartedActivity()) != null);
        assertEquals(AttackCommonActivity.class.getName(), shown[0].getAction());
        // -1 stands for a missing action_id extra, so the assertion fails when the extra is
        // absent.
        assertEquals(FightDelegate.SCOUT, shown[0].getIntExtra("action_id", -1));
        FightResult result = shown[0].getParcelableExtra("fight_result");
        assertTrue(result.won);
        assertEquals(1, result.defenderBuildings.size());
    }

    @Test
    public void actingAgainstAGuildMemberShowsTheServersMessage() {
        act("Brienne", "Steal");
        idleUntil(() -> dialogTexts().contains("You cannot attack a member of your own guild."));
        // The refusal ends only in a dialog: no screen was started.
        assertNull(shadowOf(combat).getNextStartedActivity());
    }

    private GridView missions() {
        combat.findViewById(R.id.combat_missions_tab).performClick();
        idleUntil(() -> combat.findViewById(R.id.mission_grid) != null
                && ((GridView) combat.findViewById(R.id.mission_grid)).getAdapter() != null);
        return combat.findViewById(R.id.mission_grid);
    }

    @Test
    public void missionsPageShowsTheMissionsAndTheUnlockHint() {
        GridView grid = missions();
        assertEquals(3, grid.getAdapter().getCount());
        // row() throws when no cell shows the mission name, which makes this line an assertion.
        row(grid, "Hunt the wolf");
        idleUntil(() -> texts(combat.findViewById(R.id.mission_unlock_hint)).contains("Build more barracks"));
    }

    @Test
    public void missionBeyondTheArmysStrengthOffersARegen() {
        row(missions(), "Hunt the wolf").performClick();
        String tag = MissionDetailFragment.class.getName();
        // The mission detail lives in the child fragment manager of the missions page, found as
        // the first CombatMissionFragment; get() throws when there is none.
        Fragment page = combat.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CombatMissionFragment).findFirst().get();
        idleUntil(() -> page.getChildFragmentManager().findFragmentByTag(tag) != null);
        MissionDetailFragment detail = (MissionDetailFragment) page.getChildFragmentManager().findFragmentByTag(tag);
        // Waits until the detail has assigned its attempt button and enabled it.
        idleUntil(() -> detail.attemptButton != null && detail.attemptButton.isEnabled());
        detail.attemptButton.performClick();

        // the battle screen sells regens: the server's "Not enough troops." opens the out-of-troops screen, to use one of Aldric's
        Intent[] shown = new Intent[1];
        idleUntil(() -> (shown[0] = shadowOf(combat).getNextStartedActivity()) != null);
        // The out-of-troops screen is started by its action, the dialog class's canonical name,
        // set up to redeem a regen.
        assertEquals(OutOfTroopsDialogBase.class.getCanonicalName(), shown[0].getAction());
        assertEquals(OutOfTroopsDialogBase.REDEEM_REGEN, shown[0].getIntExtra(OutOfTroopsDialogBase.SETUP_KEY, -1));
    }
}
