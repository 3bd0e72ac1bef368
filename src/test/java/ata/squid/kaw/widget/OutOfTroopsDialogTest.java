package ata.squid.kaw.widget;

import static ata.squid.kaw.store.StandInSession.dialogTexts;
import static ata.squid.kaw.store.StandInSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.squid.common.widget.OutOfTroopsDialogBase;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.store.StandInSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.GameServer;

/**
 * The out-of-troops dialog opened in redeem mode, as a points-store failure opens it: each "Use"
 * spends one of Aldric's three regen items; with none left the server's refusal is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class OutOfTroopsDialogTest {
    private SquidApplication app;

    @Before
    public void logIn() throws Exception {
        app = StandInSession.logIn();
    }

    @After
    public void stopServer() {
        GameServer.stop();
    }

    @Test
    public void redeemsRegenItemsUntilNoneAreLeft() {
        for (int left = 2; left >= 0; left--) {
            OutOfTroopsDialog dialog = open();
            assertTrue(texts(dialog.getWindow().getDecorView()).contains(app.getString(ata.squid.kaw.R.string.out_of_troops_redeem_regen_dialog)));
            click(dialog.getWindow().getDecorView(), "Use");
            waitFor(dialog::isFinishing);
            assertEquals(left, count(101));
        }
        OutOfTroopsDialog dialog = open();
        click(dialog.getWindow().getDecorView(), "Use");
        waitFor(() -> dialogTexts().contains("You do not have enough of this item."));
    }

    private OutOfTroopsDialog open() {
        Intent intent = ActivityUtils.appIntent(OutOfTroopsDialogBase.class).putExtra(OutOfTroopsDialogBase.SETUP_KEY, OutOfTroopsDialogBase.REDEEM_REGEN);
        return Robolectric.buildActivity(OutOfTroopsDialog.class, intent).setup().get();
    }

    private int count(int itemId) {
        return app.accountStore.getInventory().getItem(itemId) == null ? 0 : app.accountStore.getInventory().getItem(itemId).getCount();
    }

    private static void click(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
            return;
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) click(((ViewGroup) root).getChildAt(i), text);
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
