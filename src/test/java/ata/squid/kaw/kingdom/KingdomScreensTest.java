/*
 * Robolectric tests of the kingdom screen's land grid. Each test logs in itself, opens the screen
 * through open, taps tiles and checks the account store once the server has answered. tile maps a
 * land's bit number n to its grid cell, and dialogView and okOnLatestDialog reach the dialogs a
 * tap raises. stopServer closes the screens and stops GameServer after every test. open also waits
 * for the first answer of the regen poll, which the gold checks rely on.
 */
package ata.squid.kaw.kingdom;

import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.kingdom.KingdomBuyBuildingCommonActivity;
import ata.squid.common.kingdom.KingdomCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;
import server.GameServer;

/**
 * Aldric's kingdom, opened by its common action: world 1 has lands 1..6 explored, a level 2 Keep on
 * land 1 and no building on land 8. Exploring, upgrading and building go through the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KingdomScreensTest {

    /**
     * Runs after every test, whether it passed or failed; screens are closed before the server is
     * stopped, so none of them is left running against a stopped server.
     */
    @After
    public void stopServer() {
        StandInSession.closeScreens();
        GameServer.stop();
    }

    /**
     * Callers log in first; the screen loads its world from that session.
     */
    private KingdomActivity open() throws Exception {
        final KingdomActivity kingdom = StandInSession.open(KingdomActivity.class,
                ActivityUtils.appIntent(KingdomCommonActivity.class));
        // Row 1 exists only once the world has been loaded and drawn.
        idleUntil(() -> kingdom.findViewById(R.id.kingdom_row_1) != null);
        // the screen's bind started the polls: the regen poll's first answer (its last regen known) comes before any
        // purchase, so it cannot bring back the gold from before one
        idleUntil(() -> SquidApplication.sharedApplication.regenManager.nextRegen() > 0);
        return kingdom;
    }

    /** The tile of land bit 1 << n of a 5 by 5 world, inside its border ring. */
    private static View tile(KingdomActivity kingdom, int n) {
        // Row r holds bits 5(r-1) to 5r-1, so n / 5 + 1 picks the row and n % 5 + 1 steps past the
        // border cell at child 0. For example, n = 6 is row 2, child 2. Row ids are looked up by
        // name because they are numbered resources.
        TableRow row = kingdom.findViewById(kingdom.getResources().getIdentifier("kingdom_row_" + (n / 5 + 1), "id", kingdom.getPackageName()));
        return row.getVirtualChildAt(n % 5 + 1);
    }

    private static View dialogView(KingdomActivity kingdom, Class<? extends DialogFragment> type) throws Exception {
        // Both dialogs are added under their class name as tag; the wait covers the fragment
        // transaction's commit.
        idleUntil(() -> kingdom.getSupportFragmentManager().findFragmentByTag(type.getName()) != null);
        return ((DialogFragment) kingdom.getSupportFragmentManager().findFragmentByTag(type.getName())).getDialog().getWindow().getDecorView();
    }

    private static void okOnLatestDialog() {
        // ShadowDialog keeps the most recently shown Dialog, which is the confirmation raised by
        // the last tap.
        Dialog d = ShadowDialog.getLatestDialog();
        d.getWindow().getDecorView().findViewById(R.id.ok).performClick();
    }

    @Test
    public void landsShowThePicturesOfTheMediaHost() throws Exception {
        StandInSession.logIn();
        KingdomActivity kingdom = open();

        // covered land 6 shows its picture in front; land 1's picture is behind its Keep
        ImageView covered = (ImageView) tile(kingdom, 6), built = (ImageView) tile(kingdom, 0);
        // Both pictures load asynchronously, so the test waits for decoded bitmaps: in the covered
        // tile's image and in the built tile's background behind the Keep.
        idleUntil(() -> covered.getDrawable() instanceof BitmapDrawable && built.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void exploringCoveredLandBuysItAndUncoversTheTile() throws Exception {
        SquidApplication app = StandInSession.logIn();
        KingdomActivity kingdom = open();

        // Land 6 is covered, so tapping it offers to explore it.
        tile(kingdom, 6).performClick();
        assertTrue(dialogTexts().contains("Explore new land for 700 gold?"));
        okOnLatestDialog();
        // A starting balance of 5000 less the 700 asked gives 4300.
        idleUntil(() -> app.accountStore.getBankAccount().getBalance() == 4300);
        // Bit 1L << 6 is the land that tile n = 6 stands for.
        assertTrue(app.accountStore.getProperty().getWorld(1).getLandSlot(1L << 6).isUncovered());
    }

    @Test
    public void ownBuildingShowsItsLevelAndUpgradesWithGold() throws Exception {
        SquidApplication app = StandInSession.logIn();
        KingdomActivity kingdom = open();

        // n = 0 is land 1, the tile with the level 2 Keep.
        tile(kingdom, 0).performClick();
        View info = dialogView(kingdom, KingdomBuildingInfoFragment.class);
        assertTrue(texts(info).contains("Keep"));
        assertTrue(texts(info).contains("Level 2"));

        info.findViewById(R.id.kingdom_info_upgrade).performClick();
        // Upgrading asks how to pay; the cash button pays in gold.
        dialogView(kingdom, BuyBuildingChoosePaymentDialog.class).findViewById(R.id.pay_with_cash_button).performClick();
        // Level 3 is one above the Keep's level 2.
        idleUntil(() -> app.accountStore.getProperty().getWorld(1).getLandSlot(1L).getBuilding().getLevel() == 3);
    }

    @Test
    public void emptyLandOpensTheBuildingListWhichBuildsThere() throws Exception {
        SquidApplication app = StandInSession.logIn();
        KingdomActivity kingdom = open();

        // n = 3 is bit 1L << 3, which is land 8, the empty land, so the tap starts the building
        // list instead of raising a dialog.
        tile(kingdom, 3).performClick();
        Intent next = shadowOf(kingdom).getNextStartedActivity();
        assertEquals(KingdomBuyBuildingCommonActivity.class.getCanonicalName(), next.getAction());
        assertEquals(1, next.getIntExtra("world", 0));
        // land_id carries the land's bit value, 8, not the tile index, 3.
        assertEquals(8L, next.getLongExtra("land_id", 0));

        final KingdomBuyBuildingActivity buy = StandInSession.open(KingdomBuyBuildingActivity.class, next);
        // The build button appears only once the building list has loaded.
        idleUntil(() -> buy.findViewById(R.id.kingdom_buy_building_item_build) != null);
        assertTrue(texts(buy.getWindow().getDecorView()).contains("Barracks"));
        buy.findViewById(R.id.kingdom_buy_building_item_build).performClick();
        idleUntil(() -> buy.getSupportFragmentManager().findFragmentByTag(BuyBuildingChoosePaymentDialog.class.getName()) != null);
        ((DialogFragment) buy.getSupportFragmentManager().findFragmentByTag(BuyBuildingChoosePaymentDialog.class.getName()))
                .getDialog().findViewById(R.id.pay_with_cash_button).performClick();
        // Paying for the build finishes the list screen.
        idleUntil(buy::isFinishing);
        // The list finishes with result code 1 after building.
        assertEquals(1, shadowOf(buy).getResultCode());
        assertTrue(app.accountStore.getProperty().getWorld(1).getLandSlot(8L).getBuilding() != null);
    }

    @Test
    public void tooLittleGoldDisablesPayingAndExploringShowsTheServersMessage() throws Exception {
        SquidApplication app = StandInSession.logIn();
        // five lands at 700..1100, one after the other (answers of calls sent together may come back in any order),
        // leave 500 gold, less than the sixth costs
        java.util.concurrent.atomic.AtomicInteger bought = new java.util.concurrent.atomic.AtomicInteger();
        // n runs over lands 6 to 10. Each pass waits until every earlier purchase has answered, so
        // before is the count expected so far: 0 on the first pass, 4 on the last.
        for (int n = 6; n < 11; n++) {
            final int before = n - 6;
            idleUntil(() -> bought.get() == before);
            // buyLand takes world 1 and the land's bit, here 1L << n.
            app.purchaseManager.buyLand(1, 1L << n, new RemoteClient.Callback<Void>() {
                public void onSuccess(Void v) {
                    bought.incrementAndGet();
                }

                public void onFailure(RemoteClient.Failure f) {
                    // A refused purchase fails the test from inside the callback.
                    throw new AssertionError(f.toString());
                }
            });
        }
        // 5000 - (700 + 800 + 900 + 1000 + 1100) = 500; waiting for that figure also lets the
        // stored bank account catch up with the last answer.
        idleUntil(() -> app.accountStore.getBankAccount().getBalance() == 500);
        KingdomActivity kingdom = open();

        // Land 11 is still offered for exploring; the refusal comes only after ok is pressed.
        tile(kingdom, 11).performClick();
        okOnLatestDialog();
        // The server's message comes in a new dialog, so dialogTexts is read again until it
        // appears.
        idleUntil(() -> dialogTexts().contains("You do not have enough gold."));
        // The refused land stays covered in the store.
        assertFalse(app.accountStore.getProperty().getWorld(1).getLandSlot(1L << 11).isUncovered());

        // with 100 gold left the Keep's level 3 (300 gold) cannot be paid in gold
        app.accountStore.getBankAccount().update(new JSONObject("{\"balance\":100,\"points\":0,\"vault\":0}"));
        // With the balance now 100, gold payment is expected to be disabled for the 300 gold
        // upgrade.
        tile(kingdom, 0).performClick();
        dialogView(kingdom, KingdomBuildingInfoFragment.class).findViewById(R.id.kingdom_info_upgrade).performClick();
        // The payment dialog still opens; only the cash button's enabled state is checked.
        assertFalse(dialogView(kingdom, BuyBuildingChoosePaymentDialog.class).findViewById(R.id.pay_with_cash_button).isEnabled());
    }
}
