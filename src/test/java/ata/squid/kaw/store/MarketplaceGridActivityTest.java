/*
 * Drives the marketplace grid against GameServer with a session the rule sets up before each test.
 * It opens the screen through the common action's app intent, as the app does. It finds grid cells
 * by the text of their name label, and it answers the amount picker by feeding a result back for
 * the exact intent the screen started. Bundle dialogs are DialogFragments found by their
 * class-name tag once the commit has run. Point and inventory counts are read back from the
 * account store after each purchase.
 */
package ata.squid.kaw.store;

import static ata.squid.kaw.StandInSession.first;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.rows;
import static ata.squid.kaw.StandInSession.shown;
import static ata.squid.kaw.StandInSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ata.common.ActivityUtils;
import ata.squid.common.store.MarketplaceGridCommonActivity;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;

/**
 * The marketplace, opened by its common action, Aldric logged in with 50 points: an item bought lowers
 * the points shown next; the mage opens the enchantment screen; a bundle's cell opens its dialog; an item
 * sold for a material converts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceGridActivityTest {
    /**
     * Logs in before each test, so SquidApplication.sharedApplication already holds the account
     * store the assertions read.
     */
    @Rule
    public final TestRule session = StandInSession.loggedIn();

    @Test
    public void buysAnItemAndTheMageOpensEnchantments() throws Exception {
        final SquidApplication app = SquidApplication.sharedApplication;
        MarketplaceGridActivity market = buyOne("Item 101"); // 101 is priced in points
        // Only a drop below the 50 points from login is checked, not the exact price, so this
        // passes for any points-priced item.
        idleUntil(() -> app.accountStore.getBankAccount().getPoints() < 50);

        market.findViewById(R.id.marketplace_grid_mage).performClick();
        // getNextStartedActivity consumes the record, and the mage button's intent carries the
        // enchantment class's canonical name as its action.
        assertEquals(EnchantmentActivity.class.getCanonicalName(), shadowOf(market).getNextStartedActivity().getAction());
    }

    @Test
    public void buysABundleForPointsAndTooFewPointsLeadToThePointsStore() {
        final SquidApplication app = SquidApplication.sharedApplication;
        final MarketplaceGridActivity market = open(MarketplaceGridActivity.class,
                ActivityUtils.appIntent(MarketplaceGridCommonActivity.class));
        // The grid fills only after the server answers, so the cells are looked up again until
        // this bundle's cell exists.
        idleUntil(() -> cell(market, "Bundle 2") != null);

        // 80 points: the oracle and the notice show in place of the buy button
        cell(market, "Bundle 2").performClick();
        MarketplaceSelectBundleFragment hoard = bundleDialog(market);
        // The buy button is hidden when the points fall short, and the notice and oracle button
        // take its place.
        assertEquals(View.GONE, hoard.buyButton.getVisibility());
        assertEquals(View.VISIBLE, hoard.insufficientPointsNotice.getVisibility());
        hoard.oracleButton.performClick();
        // Only the actions are compared, because the points store is reached through its common
        // action.
        assertEquals(ActivityUtils.appIntent(PointsStoreCommonActivity.class).getAction(),
                shadowOf(market).getNextStartedActivity().getAction());
        // bundleDialog looks dialogs up by the one class-name tag, so this dialog is dismissed
        // before the next bundle's cell is tapped.
        hoard.dismiss();

        // 30 points for item 107 and three of item 201 (Aldric holds ten)
        cell(market, "Bundle 1").performClick();
        MarketplaceSelectBundleFragment chest = bundleDialog(market);
        String content = shown(chest.bundleContentsView);
        // The "3\n" match checks the count line of item 201 in the contents text; the text itself
        // is the assertion message.
        assertTrue(content, content.contains("Item 107") && content.contains("3\n") && content.contains("Item 201"));
        chest.buyButton.performClick();
        // 50 − 30 leaves 20 points, and a bought bundle leaves the grid; both are awaited together
        // because they arrive with the same server answer.
        idleUntil(() -> app.accountStore.getBankAccount().getPoints() == 20 && cell(market, "Bundle 1") == null);
        // Ten held plus three from the bundle gives 13.
        assertEquals(13, app.accountStore.getInventory().getItem(201).getCount());
        assertEquals(1, app.accountStore.getInventory().getItem(107).getCount());
    }

    @Test
    public void convertsTheMaterialItTakesIntoTheItem() {
        MarketplaceGridActivity market = buyOne("Item 112"); // sold for 2 of material 109, of which Aldric holds 3
        // The cell's count label reads 1 once the one bought item lands.
        idleUntil(() -> "1".contentEquals(((TextView) cell(market, "Item 112").findViewById(R.id.marketplace_grid_item_count)).getText()));
        // Three of material 109 minus the two the item costs leaves 1.
        assertEquals(1, SquidApplication.sharedApplication.accountStore.getInventory().getItem(109).getCount());
    }

    @Test
    public void aBundleDialogShowsAgainWhenTheMarketplaceIsRecreated() {
        MarketplaceGridActivity market = open(MarketplaceGridActivity.class, ActivityUtils.appIntent(MarketplaceGridCommonActivity.class));
        idleUntil(() -> cell(market, "Bundle 1") != null);
        cell(market, "Bundle 1").performClick();
        bundleDialog(market);
        // recreate() destroys this activity and builds a new one, so the old dialog reference is
        // not reused.
        market.recreate();
        // the old dialog goes with the old screen; the framework builds the one the new screen shows
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && texts(d.getWindow().getDecorView()).contains("Bundle 1")));
    }

    /** Opens the marketplace, taps the named item's cell and answers the amount picker, on its own intent, with one. */
    private static MarketplaceGridActivity buyOne(String name) {
        MarketplaceGridActivity market = open(MarketplaceGridActivity.class, ActivityUtils.appIntent(MarketplaceGridCommonActivity.class));
        idleUntil(() -> cell(market, name) != null);
        cell(market, name).performClick();
        // The picker is started for a result; its intent is kept so the answer below matches that
        // request.
        Intent picker = shadowOf(market).getNextStartedActivityForResult().intent;
        // The reply is a copy of the picker's own intent plus picked_amount = 1, and receiveResult
        // delivers it to the screen's onActivityResult for that request.
        shadowOf(market).receiveResult(picker, Activity.RESULT_OK, new Intent(picker).putExtra("picked_amount", 1));
        return market;
    }

    private static MarketplaceSelectBundleFragment bundleDialog(MarketplaceGridActivity market) {
        // A DialogFragment is added by a commit the main looper runs later, so the tag lookup
        // waits until the fragment is there.
        idleUntil(() -> market.getSupportFragmentManager().findFragmentByTag(MarketplaceSelectBundleFragment.class.getName()) != null);
        return (MarketplaceSelectBundleFragment) market.getSupportFragmentManager().findFragmentByTag(MarketplaceSelectBundleFragment.class.getName());
    }

    /** The grid's cell whose name is the given one, as the grid's adapter builds it; null when none has it. */
    private static View cell(Activity market, String name) {
        // Before layout there may be no RecyclerView yet; then the loop runs over an empty list
        // and the method returns null.
        RecyclerView grid = first(market.getWindow().getDecorView(), RecyclerView.class);
        for (View cell : grid == null ? List.<View>of() : rows(grid)) {
            TextView label = cell.findViewById(R.id.marketplace_grid_item_name);
            // contentEquals compares the label's CharSequence directly; cells without a name label
            // are skipped.
            if (label != null && name.contentEquals(label.getText())) return cell;
        }
        return null;
    }
}
