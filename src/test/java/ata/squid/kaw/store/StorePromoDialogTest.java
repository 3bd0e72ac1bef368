/*
 * Caches a promo product in androidStoreManager after logIn and opens the home screen, which shows
 * the promo as a StorePromoDialog on its own. The tests find that dialog by its class-name tag,
 * read its texts, and either close it or press buy. Billing never connects here, so each buy ends
 * in the store's message dialog. Afterwards the account store must still hold the balance and
 * points from login.
 */
package ata.squid.kaw.store;

import static ata.squid.kaw.StandInSession.open;
import ata.squid.kaw.StandInSession;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ata.common.ActivityUtils;
import ata.core.meta.Model;
import ata.core.models.Product;
import ata.squid.common.HomeCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.HomeActivity;
import ata.squid.kaw.R;
import server.GameServer;

/**
 * The home screen's promo: a running promo product shows its price, what it gives and what it
 * used to give; closing it leaves the home screen as it was. Buying it needs billing, which is
 * unavailable here: each try shows the store's message and grants nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StorePromoDialogTest {

    @After
    public void stopServer() {
        StandInSession.closeScreens();
        GameServer.stop();
    }

    /** Logs Aldric in with a running promo product and opens the home screen. */
    @SuppressWarnings("unchecked")
    private static HomeActivity openHomeWithPromo() throws Exception {
        SquidApplication app = StandInSession.logIn();
        // The product is built from JSON through Model.create. localized_price, product_balance,
        // product_points and original_balance are the values the dialog is checked for below.
        Product promo = Model.create(Product.class, new JSONObject("{\"product_id\":\"promo_pack\",\"product_type\":2,"
                + "\"product_item_list\":[],\"name\":\"Starter pack\",\"description\":\"\",\"price\":499,\"product_balance\":20000,"
                + "\"product_points\":100,\"original_balance\":10000,\"promo_start_time\":1,\"promo_end_time\":0,"
                + "\"promo_image_name\":\"starter\",\"localized_price\":\"$4.99\"}"));
        // The promo is cached before the home screen opens, so it is there when that screen first
        // resumes.
        app.androidStoreManager.updateCachedPromoProduct(promo);
        return open(HomeActivity.class, ActivityUtils.appIntent(HomeCommonActivity.class));
    }

    @Test
    public void homeShowsTheRunningPromo() throws Exception {
        final HomeActivity home = openHomeWithPromo();

        // The home screen shows a running promo by itself on its first resume (setUpStorePromo).
        idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag(StorePromoDialog.class.getName()) != null);
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(StorePromoDialog.class.getName());
        String shown = texts(dialog.getView());
        // The whole dialog text is the failure message, so a missing number shows what was
        // displayed instead.
        assertTrue(shown, shown.contains("$4.99") && shown.contains("20000") && shown.contains("100") && shown.contains("10000"));

        dialog.getView().findViewById(R.id.store_promo_close_btn_starter).performClick();
        // Closing the dialog removes its fragment by a commit, so the lookup waits until the tag
        // is gone.
        idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag(StorePromoDialog.class.getName()) == null);
        assertNull(home.getSupportFragmentManager().findFragmentByTag(StorePromoDialog.class.getName()));
    }

    @Test
    public void buyingThePromoTwiceWithoutBillingShowsTheStoresMessageBothTimes() throws Exception {
        final HomeActivity home = openHomeWithPromo();
        SquidApplication app = SquidApplication.sharedApplication;
        // Two rounds check that a failed purchase leaves nothing that blocks the next one.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (attempt > 0) home.displayPromoDialog(); // as the action bar's promo timer opens it again
            idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag(StorePromoDialog.class.getName()) != null);
            DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(StorePromoDialog.class.getName());
            dialog.getView().findViewById(R.id.btn_promo_dialog_buy).performClick();
            // The wait also ends on "Already waiting", so a round that reports a purchase still
            // pending fails the assertion below at once instead of waiting out the timeout.
            idleUntil(() -> dialogTexts().contains("Google Play Store") || dialogTexts().contains("Already waiting"));
            assertTrue(dialogTexts(), dialogTexts().contains("Unable to connect to Google Play Store"));
            // The store's message is the latest dialog; it is dismissed so the next round starts
            // without it.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Neither failed purchase granted anything, so gold and points remain at the 5,000 and 50
        // from login.
        assertEquals(5000, app.accountStore.getBankAccount().getBalance());
        assertEquals(50, app.accountStore.getBankAccount().getPoints());
    }
}
