/*
 * Logs in, opens the name-change screen on a plain explicit intent and drives it twice, in order,
 * on the same screen. First it submits a two-letter name, which the server refuses, and waits for
 * that message in a dialog. Then it submits an accepted name and waits for the screen to finish
 * and the account store to hold the new name, and checks the points left. The teardown closes the
 * screens before stopping GameServer.
 */
package ata.squid.kaw.store;

import static ata.squid.kaw.StandInSession.open;
import ata.squid.kaw.StandInSession;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.idleUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;
import server.GameServer;

/**
 * The name change bought in the points store: a name the server refuses shows its message, an
 * accepted one becomes the player's name and costs the points.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeUsernameActivityTest {

    @After
    public void stopServer() {
        StandInSession.closeScreens();
        GameServer.stop();
    }

    @Test
    public void renamesThePlayerAndRefusesATooShortName() throws Exception {
        final SquidApplication app = StandInSession.logIn();
        final ChangeUsernameActivity screen = open(ChangeUsernameActivity.class,
                new Intent(app, ChangeUsernameActivity.class));
        // The text field exists only once the layout is inflated, so the cast below waits for it.
        idleUntil(() -> screen.findViewById(R.id.points_store_change_username_text) != null);
        TextView name = (TextView) screen.findViewById(R.id.points_store_change_username_text);

        name.setText("Al");
        screen.findViewById(R.id.points_store_change_username_accept_button).performClick();
        idleUntil(() -> dialogTexts().contains("That name is too short."));

        // A refused name leaves the screen open, so the same field and button are reused for the
        // second try.
        name.setText("Aldred");
        screen.findViewById(R.id.points_store_change_username_accept_button).performClick();
        idleUntil(screen::isFinishing);
        idleUntil(() -> "Aldred".equals(app.accountStore.getPlayer().username));
        // logIn leaves 50 points, as the points store tests assert, so 30 here means the rename
        // cost 20.
        assertEquals(30, app.accountStore.getBankAccount().getPoints());
    }
}
