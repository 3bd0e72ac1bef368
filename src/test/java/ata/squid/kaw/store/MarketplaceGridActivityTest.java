package ata.squid.kaw.store;

import ata.squid.kaw.StandInSession;
import static ata.squid.kaw.StandInSession.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ata.common.ActivityUtils;
import ata.squid.common.store.MarketplaceGridCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;
import server.GameServer;

/**
 * The marketplace, opened by its common action: an item bought lowers the points
 * shown next; the mage opens the enchantment screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceGridActivityTest {

    @After
    public void stopServer() {
        GameServer.stop();
    }

    @Test
    public void buysAnItemAndTheMageOpensEnchantments() throws Exception {
        final SquidApplication app = StandInSession.logIn();
        final MarketplaceGridActivity market = Robolectric.buildActivity(MarketplaceGridActivity.class,
                ActivityUtils.appIntent(MarketplaceGridCommonActivity.class)).setup().get();
        idleUntil(() -> market.findViewById(R.id.marketplace_grid_item_img) != null);

        // The amount picker answers with the amount chosen on the picker's own intent
        ((View) market.findViewById(R.id.marketplace_grid_item_img).getParent()).performClick();
        Intent picker = shadowOf(market).getNextStartedActivityForResult().intent;
        shadowOf(market).receiveResult(picker, Activity.RESULT_OK, new Intent(picker).putExtra("picked_amount", 1));
        // The first item of the grid (101) is priced in points.
        idleUntil(() -> app.accountStore.getBankAccount().getPoints() < 50);

        market.findViewById(R.id.marketplace_grid_mage).performClick();
        assertEquals(EnchantmentActivity.class.getCanonicalName(), shadowOf(market).getNextStartedActivity().getAction());
    }
}
