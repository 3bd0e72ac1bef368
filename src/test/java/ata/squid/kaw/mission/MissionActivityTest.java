/*
 * Drives the missions screen under Robolectric against GameServer. Before each test it logs in,
 * opens MissionActivity with the intent built from MissionCommonActivity's action, and waits for
 * the grid's adapter. Each test then taps a mission row, waits for MissionDetailFragment and
 * presses its attempt button. The outcome is read from the result fragment or a dialog, and
 * checked against the grid's Mission items and the bank balance in the account store. Teardown
 * closes the screens before stopping the server, so every test starts from a fresh session.
 */
package ata.squid.kaw.mission;

import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.row;
import static ata.squid.kaw.StandInSession.texts;
import static ata.squid.kaw.StandInSession.idleUntil;
import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ata.common.ActivityUtils;
import ata.squid.common.mission.MissionCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.mission.Mission;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;
import server.GameServer;

/**
 * The missions screen opened by its action: a mission's dialog attempts it, the result dialog
 * shows the gold won and the grid the new mastery; a mission beyond the army's strength is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class MissionActivityTest {
    /**
     * Kept from logIn so the tests can read the bank balance after an attempt.
     */
    private SquidApplication app;
    private MissionActivity missions;
    private GridView grid;

    @Before
    public void open() throws Exception {
        app = StandInSession.logIn();
        missions = StandInSession.open(MissionActivity.class, ActivityUtils.appIntent(MissionCommonActivity.class));
        // The grid and its adapter can appear only after later looper work, so both are awaited;
        // reading the grid before then would give null and the row lookups in attempt would fail.
        idleUntil(() -> missions.findViewById(R.id.mission_grid) != null
                && ((GridView) missions.findViewById(R.id.mission_grid)).getAdapter() != null);
        grid = missions.findViewById(R.id.mission_grid);
    }

    @After
    public void stopServer() {
        StandInSession.closeScreens();
        GameServer.stop();
    }

    /**
     * Taps the titled row, waits for the detail fragment (tagged with its class name), and then
     * presses the attempt button. It returns the fragment so the caller can read its mastery view.
     * It does not wait for the outcome; each test waits for its own result.
     */
    private MissionDetailFragment attempt(String title) {
        row(grid, title).performClick();
        String tag = MissionDetailFragment.class.getName();
        idleUntil(() -> missions.getSupportFragmentManager().findFragmentByTag(tag) != null);
        MissionDetailFragment detail = (MissionDetailFragment) missions.getSupportFragmentManager().findFragmentByTag(tag);
        // Waits until the button both exists and is enabled, the state in which a player could tap
        // it.
        idleUntil(() -> detail.attemptButton != null && detail.attemptButton.isEnabled());
        detail.attemptButton.performClick();
        return detail;
    }

    @Test
    public void attemptShowsTheGoldWonAndRaisesMastery() {
        MissionDetailFragment detail = attempt("Clear the road");
        String tag = MissionResultFragment.class.getName();
        // The result fragment's view must also exist, or texts(result.getView()) below would be
        // handed null.
        idleUntil(() -> missions.getSupportFragmentManager().findFragmentByTag(tag) != null
                && missions.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        MissionResultFragment result = (MissionResultFragment) missions.getSupportFragmentManager().findFragmentByTag(tag);
        idleUntil(() -> texts(result.getView()).contains("Gold won\n50"));

        assertEquals("25% mastery", texts(detail.mastery).trim());
        // The balance is traced from the other test: a refused attempt leaves it at 5000, so 5000
        // plus the 50 gold won gives 5050.
        assertEquals(25, ((Mission) grid.getAdapter().getItem(0)).mastery);
        assertEquals(5050, app.accountStore.getBankAccount().getBalance());
    }

    @Test
    public void missionBeyondTheArmysStrengthIsRefused() {
        attempt("Hunt the wolf");
        idleUntil(() -> dialogTexts().contains("Not enough troops. Get more in the store?"));
        // Grid item 2 keeps mastery 0 and the balance stays 5000, so a refused attempt changes
        // neither mastery nor gold.
        assertEquals(0, ((Mission) grid.getAdapter().getItem(2)).mastery);
        assertEquals(5000, app.accountStore.getBankAccount().getBalance());
    }

    @Test
    public void theRaisedMasteryIsStillShownWhenTheScreenIsStoppedAndStartedAgain() {
        // Builds a second MissionActivity under a controller this test holds, so it can drive
        // pause, stop and restart; it replaces the missions and grid fields set by open().
        ActivityController<MissionActivity> screen = Robolectric.buildActivity(MissionActivity.class, ActivityUtils.appIntent(MissionCommonActivity.class)).setup();
        missions = screen.get();
        idleUntil(() -> missions.findViewById(R.id.mission_grid) != null
                && ((GridView) missions.findViewById(R.id.mission_grid)).getAdapter() != null);
        grid = missions.findViewById(R.id.mission_grid);
        MissionDetailFragment detail = attempt("Clear the road");
        idleUntil(() -> texts(detail.mastery).contains("25% mastery"));

        // another screen opened over it stops it, and going back starts it again
        screen.pause().stop();
        screen.restart().resume();
        // This is the same mastery view read before the stop, and no new attempt was made, so the
        // 25% must have survived the restart.
        assertEquals("25% mastery", texts(detail.mastery).trim());
        // Torn down here because this controller was built directly rather than through
        // StandInSession.open.
        screen.pause().stop().destroy();
    }
}
