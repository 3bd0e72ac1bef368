/*
 * Opens the out-of-troops dialog in redeem-regen mode under a logged-in StandInSession and taps
 * its Use button until the stock runs out. Each round builds a fresh dialog from the same intent,
 * since a Use finishes it, then checks the inventory count held in the application's account
 * store.
 */
package ata.squid.kaw.widget;

import static ata.squid.kaw.StandInSession.click;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.texts;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.common.widget.OutOfTroopsDialogBase;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.StandInSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The out-of-troops dialog opened in redeem mode, as a points-store failure opens it: each "Use"
 * spends one of Aldric's three regen items; with none left the server's refusal is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class OutOfTroopsDialogTest {
    @Rule
    public final TestRule session = StandInSession.loggedIn();
    private final SquidApplication app = SquidApplication.sharedApplication;

    @Test
    public void redeemsRegenItemsUntilNoneAreLeft() {
        // left is the stock expected after each Use: the first tap leaves 2, the second 1, the
        // third 0.
        for (int left = 2; left >= 0; left--) {
            OutOfTroopsDialog dialog = open();
            // The dialog must show the redeem-regen string from the app's resources, which proves
            // the setup extra took effect.
            assertTrue(texts(dialog.getWindow().getDecorView()).contains(app.getString(ata.squid.kaw.R.string.out_of_troops_redeem_regen_dialog)));
            click(dialog.getWindow().getDecorView(), "Use");
            waitFor(dialog::isFinishing);
            assertEquals(left, count(101));
        }
        // A fourth dialog with no item left: Use must bring the server's refusal as a dialog.
        OutOfTroopsDialog dialog = open();
        click(dialog.getWindow().getDecorView(), "Use");
        waitFor(() -> dialogTexts().contains("You do not have enough of this item."));
    }

    private OutOfTroopsDialog open() {
        Intent intent = ActivityUtils.appIntent(OutOfTroopsDialogBase.class).putExtra(OutOfTroopsDialogBase.SETUP_KEY, OutOfTroopsDialogBase.REDEEM_REGEN);
        return StandInSession.open(OutOfTroopsDialog.class, intent);
    }

    private int count(int itemId) {
        // A missing item counts as 0, so the last round passes whether the inventory drops the
        // entry or keeps it at zero.
        return app.accountStore.getInventory().getItem(itemId) == null ? 0 : app.accountStore.getInventory().getItem(itemId).getCount();
    }
}
