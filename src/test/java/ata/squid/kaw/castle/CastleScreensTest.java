package ata.squid.kaw.castle;

import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;
import server.GameServer;

/**
 * Aldric's own castle, opened as his profile opens it. A furnishing picked for the throne slot is
 * applied through the confirmation (bought, then equipped there; one he owns is only equipped) or,
 * with too little gold, leads to the points store. Aldric owns two throne furnishings 401 (level 1; 402 is level 2), three stones 109,
 * and the banner 403 in use; furnishing 404 is for sale.
 */
@RunWith(RobolectricTestRunner.class)
public class CastleScreensTest {

    /**
     * Runs after each test whether it passed or failed, so a failed assertion still leaves no open
     * screens or running GameServer behind.
     */
    @After
    public void stopServer() {
        StandInSession.closeScreens();
        GameServer.stop();
    }

    /**
     * Order matters here: the manager's core field is swapped first, then the own profile is made
     * active, and only then is the activity built, so the screen opens on this application's own
     * castle. The pick is staged after the pager exists, and the main looper is idled so posted UI
     * updates run before a test reads the apply button. Tests that only need the screen pass null
     * as the pick.
     */
    private ActivityController<CastleActivity> open(SquidApplication app, Item pick) throws Exception {
        // the manager is one per process, made in an earlier test: it has to serve this test's application
        Field core = CastleManager.class.getDeclaredField("core");
        // setAccessible lifts the language access check, so the field can be written even if it is
        // not public.
        core.setAccessible(true);
        core.set(CastleManager.getInstance(), app);
        CastleManager.getInstance().setActiveProfileToOwn();
        // setup() takes the activity through create, start, post-create and resume and makes it
        // visible.
        ActivityController<CastleActivity> controller = Robolectric.buildActivity(CastleActivity.class, new Intent(app, CastleActivity.class)).setup();
        idleUntil(() -> controller.get().findViewById(R.id.view_pager) != null);
        CastleManager.getInstance().getSlotState(Slot.Throne.equipmentLocation).setUnapplied(pick);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Waits until the dialog fragment with this tag is attached before reaching into its Dialog
     * for the R.id.ok view, so callers can click it as a user would.
     */
    private static View okButton(CastleActivity castle, String tag) throws Exception {
        idleUntil(() -> castle.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) castle.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(R.id.ok);
    }

    /**
     * Furnishing 404 is not owned, so confirming it goes through a purchase, and the apply button
     * counts the one pending change.
     */
    @Test
    public void applyingAPickedFurnishingBuysAndEquipsIt() throws Exception {
        SquidApplication app = StandInSession.logIn();
        Item pick = app.techTree.getItem(404);
        ActivityController<CastleActivity> controller = open(app, pick);
        CastleActivity castle = controller.get();
        // The balance is read from the texts of the whole window, where it is written with a
        // thousands comma.
        assertTrue(texts(castle.getWindow().getDecorView()).contains("5,000"));
        assertEquals("Apply Changes (1)", ((TextView) castle.findViewById(R.id.btn_apply)).getText().toString());

        castle.findViewById(R.id.btn_apply).performClick();
        okButton(castle, "confirmation").performClick();
        SlotState throne = CastleManager.getInstance().getSlotState(Slot.Throne.equipmentLocation);
        // Both the in-use switch and the cleared pending pick are awaited, because they only
        // happen some time after the ok click.
        idleUntil(() -> throne.isInUse(pick) && throne.getUnapplied() == null);
        // The balance falls from 5000 to 4400, so the purchase spent 600 gold.
        assertEquals(4400, app.accountStore.getBankAccount().getBalance());
        // Tears the activity down in lifecycle order before the @After hook stops the server.
        controller.pause().stop().destroy();
    }

    /**
     * Furnishing 401 is owned twice, so the same confirm path only equips it. The balance stays at
     * 5000, and the count of 401 stays at 2, so equipping consumes no copy.
     */
    @Test
    public void applyingAnOwnedFurnishingEquipsItWithoutBuyingIt() throws Exception {
        SquidApplication app = StandInSession.logIn();
        Item pick = app.techTree.getItem(401);
        ActivityController<CastleActivity> controller = open(app, pick);
        controller.get().findViewById(R.id.btn_apply).performClick();
        okButton(controller.get(), "confirmation").performClick();
        SlotState throne = CastleManager.getInstance().getSlotState(Slot.Throne.equipmentLocation);
        idleUntil(() -> throne.isInUse(pick) && throne.getUnapplied() == null);
        assertEquals(5000, app.accountStore.getBankAccount().getBalance());
        assertEquals(2, app.accountStore.getInventory().getItem(401).getCount());
        controller.pause().stop().destroy();
    }

    /**
     * showOwnedItemDetails starts OwnedCastleItemDetailsActivity with base_item_id 401, and the
     * test builds that screen from the very intent that was started. The list holds 1 header plus
     * 2 copies, so 3 entries. Clicking equip on the first copy row, the one at level 1, makes 401
     * the throne item.
     */
    @Test
    public void ownedFurnishingListsEachCopyAndEquipsOne() throws Exception {
        SquidApplication app = StandInSession.logIn();
        ActivityController<CastleActivity> controller = open(app, null);
        CastleActivity castle = controller.get();
        SlotState throne = CastleManager.getInstance().getSlotState(Slot.Throne.equipmentLocation);
        castle.showOwnedItemDetails(throne, app.techTree.getItem(401));
        Intent next = shadowOf(castle).getNextStartedActivity();
        assertEquals(401, next.getIntExtra("base_item_id", 0));

        ActivityController<OwnedCastleItemDetailsActivity> details = Robolectric.buildActivity(OwnedCastleItemDetailsActivity.class, next).setup();
        RecyclerView list = details.get().findViewById(R.id.recycler_view);
        // More than one child means the header and at least one copy row have been laid out.
        idleUntil(() -> list.getChildCount() > 1);
        assertEquals(3, list.getAdapter().getItemCount()); // the header and a row for each copy
        assertTrue(texts(list).contains("OWN 2"));
        assertTrue(texts(list.getChildAt(1)).contains("Level 1"));
        list.getChildAt(1).findViewById(R.id.btn_equip).performClick();
        idleUntil(() -> throne.isInUse(app.techTree.getItem(401)));
        details.pause().stop().destroy();
        controller.pause().stop().destroy();
    }

    /**
     * Call this right after startToUpgrade or startToRecycle, so that the intent it takes is the
     * one they started.
     */
    private static ActivityController<UpgradeBreakdownCastleItemActivity> next(CastleActivity castle) {
        return Robolectric.buildActivity(UpgradeBreakdownCastleItemActivity.class, shadowOf(castle).getNextStartedActivity()).setup();
    }

    /**
     * Upgrading 401 needs 2 of the 3 owned stones. Driving onProgressChange to 1f completes the
     * upgrade, and one level-2 furnishing 402 is then counted. A second attempt on the other copy
     * sees 3 - 2 = 1 stone.
     */
    @Test
    public void upgradeShowsTheMaterialsAndGivesTheNextLevel() throws Exception {
        SquidApplication app = StandInSession.logIn();
        ActivityController<CastleActivity> controller = open(app, null);
        CastleActivity castle = controller.get();
        UpgradeBreakdownCastleItemActivity.startToUpgrade(castle, Slot.Throne.equipmentLocation, 401, false);
        ActivityController<UpgradeBreakdownCastleItemActivity> upgrade = next(castle);
        RecyclerView items = upgrade.get().findViewById(R.id.items);
        // A single child means the stone cost is the only cell laid out.
        idleUntil(() -> items.getChildCount() == 1);
        // 3 of the 2 stones needed are owned; the furnishing itself is not listed as a cost
        assertTrue(texts(items).contains("3/2"));
        assertTrue(upgrade.get().findViewById(R.id.button).isEnabled());

        upgrade.get().onProgressChange(1f, true);
        // The screen finishing is the signal that the upgrade went through.
        idleUntil(upgrade.get()::isFinishing);
        assertEquals(1, app.accountStore.getInventory().getItem(402).getCount());
        upgrade.pause().stop().destroy();

        // the one stone left is too little for the other copy: the cell shows 1/2 and the button is off
        UpgradeBreakdownCastleItemActivity.startToUpgrade(castle, Slot.Throne.equipmentLocation, 401, false);
        ActivityController<UpgradeBreakdownCastleItemActivity> again = next(castle);
        RecyclerView left = again.get().findViewById(R.id.items);
        idleUntil(() -> left.getChildCount() == 1);
        assertTrue(texts(left).contains("1/2"));
        assertFalse(again.get().findViewById(R.id.button).isEnabled());
        again.pause().stop().destroy();
        controller.pause().stop().destroy();
    }

    @Test
    public void recyclingTheBannerInUseGivesItsReward() throws Exception {
        SquidApplication app = StandInSession.logIn();
        ActivityController<CastleActivity> controller = open(app, null);
        // recycling the banner in use empties its slot and gives one stone
        UpgradeBreakdownCastleItemActivity.startToRecycle(controller.get(), Slot.Banner.equipmentLocation, 403, true);
        ActivityController<UpgradeBreakdownCastleItemActivity> recycle = next(controller.get());
        assertEquals("Rewards", ((TextView) recycle.get().findViewById(R.id.items_title)).getText().toString());
        recycle.get().onProgressChange(1f, true);
        idleUntil(recycle.get()::isFinishing);
        // Stones 109 rise from 3 to 4, the one-stone reward of the recycled banner.
        assertEquals(4, app.accountStore.getInventory().getItem(109).getCount());
        // The banner slot now has null in use, so the recycled banner left it empty.
        assertTrue(CastleManager.getInstance().getSlotState(Slot.Banner.equipmentLocation).isInUse(null));
        recycle.pause().stop().destroy();
        controller.pause().stop().destroy();
    }

    /**
     * After at-1 sells both copies of 401 on the server, the client still stages 401, and
     * confirming brings up the trading_warning dialog with the server's refusal. Dismissing it
     * must leave the screen usable: 404 is then staged and confirmed, and it is bought and
     * equipped as usual.
     */
    @Test
    public void afterTheServerRefusesAFurnishingTheNextOneIsStillApplied() throws Exception {
        SquidApplication app = StandInSession.logIn();
        // both throne furnishings 401 are sold on the stand-in, as from another device: the castle still lists them
        StandInSession.postAs("at-1", "game/purchase/sell_item", "item_id", "401", "count", "2");
        ActivityController<CastleActivity> controller = open(app, app.techTree.getItem(401));
        CastleActivity castle = controller.get();
        castle.findViewById(R.id.btn_apply).performClick();
        okButton(castle, "confirmation").performClick();
        // The warning's ok view is fetched first, so its root view can be searched for the
        // server's message before it is clicked.
        View warning = okButton(castle, "trading_warning");
        assertTrue(texts(warning.getRootView()).contains("You do not have enough of this item."));
        warning.performClick();

        Item pick = app.techTree.getItem(404);
        SlotState throne = CastleManager.getInstance().getSlotState(Slot.Throne.equipmentLocation);
        throne.setUnapplied(pick);
        castle.findViewById(R.id.btn_apply).performClick();
        okButton(castle, "confirmation").performClick();
        idleUntil(() -> throne.isInUse(pick) && throne.getUnapplied() == null);
        controller.pause().stop().destroy();
    }

    /**
     * With only 100 gold, 404 can't be afforded, so clicking apply raises the insufficient_funds
     * dialog. Its ok view starts an intent whose action is the canonical name of
     * PointsStoreCommonActivity.
     */
    @Test
    public void tooLittleGoldOffersThePointsStore() throws Exception {
        SquidApplication app = StandInSession.logIn();
        // all but 100 gold go to the vault on the stand-in too, so the regen poll brings the same balance
        StandInSession.postAs("at-1", "game/vault/deposit_vault", "amount", String.valueOf(app.accountStore.getBankAccount().getBalance() - 100));
        // The local account is set to the same state, with 100 gold, no points and nothing in the
        // vault, so that client and server agree before the screen opens.
        app.accountStore.getBankAccount().update(new JSONObject("{\"balance\":100,\"points\":0,\"vault\":0}"));
        ActivityController<CastleActivity> controller = open(app, app.techTree.getItem(404));
        CastleActivity castle = controller.get();

        castle.findViewById(R.id.btn_apply).performClick();
        okButton(castle, "insufficient_funds").performClick();
        assertEquals(PointsStoreCommonActivity.class.getCanonicalName(), shadowOf(castle).getNextStartedActivity().getAction());
        controller.pause().stop().destroy();
    }
}
