package ata.squid.kaw.store;

import ata.squid.kaw.StandInSession;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ata.common.ActivityUtils;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;
import server.GameServer;

/**
 * The points store, opened by its common action: the gold deal converts points to gold through
 * the conversion dialog, and the new balance is what the next screen shows; buying points with
 * money needs billing, which is unavailable here.
 */
@RunWith(RobolectricTestRunner.class)
public class PointsStoreActivityTest {

    @After
    public void stopServer() {
        StandInSession.closeScreens();
        GameServer.stop();
    }

    private PointsStoreActivity open(SquidApplication app) throws Exception {
        final PointsStoreActivity store = StandInSession.open(PointsStoreActivity.class,
                ActivityUtils.appIntent(PointsStoreCommonActivity.class));
        // billing is unavailable here: the store says so once its products' query fails, which is waited for, so that
        // notice does not come on top of a later dialog
        idleUntil(() -> store.findViewById(R.id.oracle_item_purchase) != null && dialogTexts().contains("Unable to connect to Google"));
        return store;
    }

    private void convert(PointsStoreActivity store, String count) throws Exception {
        store.findViewById(R.id.oracle_item_purchase).performClick();
        // The dialog is a DialogFragment: it shows once the main looper runs the commit.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        StandInSession.first(dialog.getWindow().getDecorView(), EditText.class).setText(count);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void goldDealConvertsPointsToGold() throws Exception {
        final SquidApplication app = StandInSession.logIn();
        PointsStoreActivity store = open(app);
        assertTrue(texts(store.getWindow().getDecorView()).contains("1,000"));

        convert(store, "2");
        idleUntil(() -> app.accountStore.getBankAccount().getBalance() == 7000);
        assertEquals(48, app.accountStore.getBankAccount().getPoints());
        assertTrue(dialogTexts().contains("Purchase complete."));
    }

    @Test
    public void convertingMorePointsThanOwnedShowsTheServersMessage() throws Exception {
        final SquidApplication app = StandInSession.logIn();
        PointsStoreActivity store = open(app);

        convert(store, "60");
        idleUntil(() -> dialogTexts().contains("You do not have enough points."));
        assertEquals(5000, app.accountStore.getBankAccount().getBalance());
    }

    @Test
    public void theConversionDialogShowsAgainWithItsPricesWhenTheStoreIsRecreated() throws Exception {
        StandInSession.logIn();
        PointsStoreActivity store = open(SquidApplication.sharedApplication);
        store.findViewById(R.id.oracle_item_purchase).performClick();
        idleUntil(() -> dialogTexts().contains("How many?"));
        Dialog shown = ShadowDialog.getLatestDialog();
        String prices = dialogTexts().replaceAll("(?s).*?(\\d+ points for \\d+ gold).*", "$1");
        store.recreate();
        // the old dialog goes with the old screen; the framework builds the one the new screen shows
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d != shown && d.isShowing()
                && texts(d.getWindow().getDecorView()).contains(prices)));
    }

    @Test
    public void buyingPointsWithMoneyShowsThatBillingIsUnavailable() throws Exception {
        final SquidApplication app = StandInSession.logIn();
        final PointsStoreActivity store = open(app);

        // Money products are listed only once Google Play has priced them; billing is unavailable
        // here, so the store says so on opening and lists none to buy.
        idleUntil(() -> dialogTexts().contains("Unable to connect to Google"));
        assertNull(store.findViewById(R.id.in_app_store_item_accept));
        assertEquals(50, app.accountStore.getBankAccount().getPoints());
    }
}
