/*
 * Exercises the item screens that change an item. Each test logs in and builds the screens it
 * needs with its own Robolectric controllers. When a screen starts another, the next one is built
 * from the recorded intent, so the caller's extras arrive exactly as sent. Results are read from
 * views, started intents, toasts, dialogs and the account store's inventory. Each test destroys
 * its controllers in the reverse of their build order, and the After method then closes screens
 * and stops the server.
 */
package ata.squid.kaw.profile;

import static ata.squid.kaw.StandInSession.clickDialogButton;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.row;
import static ata.squid.kaw.StandInSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ata.common.ActivityUtils;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.common.profile.ViewAchievementDetailsCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;
import ata.squid.kaw.store.EnchantmentActivity;
import ata.squid.kaw.store.SuperpowerActivity;
import ata.squid.kaw.store.TransmuteActivity;
import server.GameServer;

/**
 * The item screens that change an item (box and key, enchant, transmute, superpower), each opened
 * the way its caller opens it against the server stand-in logged in as Aldric.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemScreensTest {

    @After
    public void stopServer() {
        StandInSession.closeScreens();
        GameServer.stop();
    }

    @Test
    public void boxOpensWithItsKeyAndTheBoxScreenShowsTheRewards() throws Exception {
        SquidApplication app = StandInSession.logIn();
        ActivityController<BoxKeyDetailsActivity> details = Robolectric.buildActivity(BoxKeyDetailsActivity.class,
                ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class).putExtra("item_id", 501)).setup();
        RecyclerView grid = details.get().findViewById(R.id.box_key_recycler_view);
        idleUntil(() -> grid.getAdapter() != null);
        assertEquals(3 + 2, grid.getAdapter().getItemCount()); // info, rarities, header, the pack's two rewards

        details.get().findViewById(R.id.open_box_button).performClick();
        // peek waits without consuming the intent; getNextStartedActivity below takes it to build
        // BoxOpenActivity.
        idleUntil(() -> shadowOf(details.get()).peekNextStartedActivity() != null);
        // Opening the box changes the inventory, leaving item 201 at a count of 12.
        assertEquals(12, app.accountStore.getInventory().getItem(201).getCount());
        ActivityController<BoxOpenActivity> box = Robolectric.buildActivity(BoxOpenActivity.class,
                shadowOf(details.get()).getNextStartedActivity()).setup();
        RecyclerView rewards = box.get().findViewById(R.id.box_open_reward_grid);
        idleUntil(() -> rewards.getAdapter() != null);
        // The opened box shows the same two rewards counted in the details grid.
        assertEquals(2, rewards.getAdapter().getItemCount());
        box.pause().stop().destroy();
        details.pause().stop().destroy();
    }

    @Test
    public void enchantingTheEquippedItemShowsTheUpgradedOne() throws Exception {
        SquidApplication app = StandInSession.logIn();
        ActivityController<EnchantItemActivity> enchant = Robolectric.buildActivity(EnchantItemActivity.class,
                ActivityUtils.appIntent(EnchantItemActivity.class).putExtra("item_id", 301).putExtra("item_location", 1)).setup();
        // The upgrade list shows "Item 109 (2)" before enchanting; afterwards the inventory holds
        // 1 of item 109.
        idleUntil(() -> texts(enchant.get().findViewById(R.id.enchant_item_upgrade_list)).contains("Item 109 (2)"));

        enchant.get().findViewById(R.id.enchant_itm_enchant_button).performClick();
        idleUntil(() -> shadowOf(enchant.get()).peekNextStartedActivity() != null);
        Intent result = shadowOf(enchant.get()).getNextStartedActivity();
        // The result screen is told the upgraded equipment's id, 304, and is built from this same
        // intent.
        assertEquals(304, result.getIntExtra("result_equipment_id", 0));
        assertEquals(1, app.accountStore.getInventory().getItem(109).getCount());
        ActivityController<EnchantResultActivity> shown = Robolectric.buildActivity(EnchantResultActivity.class, result).setup();
        idleUntil(() -> texts(shown.get().getWindow().getDecorView()).contains("Upgraded."));
        shown.pause().stop().destroy();
        enchant.pause().stop().destroy();
    }

    @Test
    public void transmutingTurnsTheChosenItemIntoItsNextOne() throws Exception {
        SquidApplication app = StandInSession.logIn();
        ActivityController<EnchantmentActivity> select = Robolectric.buildActivity(EnchantmentActivity.class,
                ActivityUtils.appIntent(EnchantmentActivity.class)).setup();
        idleUntil(() -> texts(select.get().getWindow().getDecorView()).contains("TRANSMUTABLE ITEMS: 1"));
        RecyclerView items = select.get().findViewById(R.id.transmutable_items);
        // Builds and binds the cell at position 0 by hand rather than relying on laid-out
        // children, then clicks it.
        RecyclerView.ViewHolder cell = items.getAdapter().createViewHolder(items, 0);
        items.getAdapter().bindViewHolder(cell, 0);
        cell.itemView.performClick();
        Intent chosen = shadowOf(select.get()).getNextStartedActivity();
        // 302 is the single transmutable item that the "TRANSMUTABLE ITEMS: 1" text counted.
        assertEquals(302, chosen.getIntExtra("item_id", 0));

        ActivityController<TransmuteActivity> transmute = Robolectric.buildActivity(TransmuteActivity.class, chosen).setup();
        idleUntil(() -> texts(transmute.get().getWindow().getDecorView()).contains("Item 305"));
        ValueAnimator.setDurationScale(0); // the press is held until the animations end
        // A frame comes only when the test moves the clock, and no longer moves it itself: the result's endless sparkles
        // can't keep a wait running, idle() runs what is due now, idleFor() stops at its fixed end
        ShadowChoreographer.setPaused(true);
        // Only ACTION_DOWN is sent, at the current uptime and at 0,0, so the button stays pressed
        // with no release.
        long now = SystemClock.uptimeMillis();
        transmute.get().findViewById(R.id.transmute_btn_btn)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Moves the main looper's clock one second, running the frames and the zero-length
        // animations due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(() -> app.accountStore.getInventory().getItem(305) != null);
        // The transmute leaves item 305 in the inventory and 0 of item 302.
        assertEquals(0, app.accountStore.getInventory().getItem(302).getInventoryCount());
        transmute.pause().stop().destroy();
        select.pause().stop().destroy();
    }

    @Test
    public void castingASuperpowerSpendsMithrilAndTooLittleIsRefused() throws Exception {
        SquidApplication app = StandInSession.logIn();
        ActivityController<SuperpowerActivity> controller = Robolectric.buildActivity(SuperpowerActivity.class,
                ActivityUtils.appIntent(SuperpowerActivity.class)).setup();
        ListView list = controller.get().findViewById(R.id.superpower_list);
        // The list is awaited until it holds exactly one superpower, the one cast below.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        row(list, "Item 110").findViewById(R.id.superpower_item_cast).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null && texts(ShadowToast.getLatestToast().getView()).contains("Success!!"));
        // After the first cast, item 104's count is 2.
        assertEquals(2, app.accountStore.getInventory().getItem(104).getCount());

        // A second cast while the spell is active first shows the store_spell_active warning.
        // Confirming it with superpower_cast_spell then ends in the "not enough" refusal.
        row(list, "Item 110").findViewById(R.id.superpower_item_cast).performClick();
        assertTrue(dialogTexts().contains(controller.get().getString(R.string.store_spell_active)));
        clickDialogButton(controller.get().getString(R.string.superpower_cast_spell));
        idleUntil(() -> dialogTexts().contains("You do not have enough of this item."));
        controller.pause().stop().destroy();
    }

    @Test
    public void achievementDetailsShowTheNextLevelsBonus() throws Exception {
        StandInSession.logIn();
        ActivityController<ViewAchievementDetailsActivity> details = Robolectric.buildActivity(ViewAchievementDetailsActivity.class,
                ActivityUtils.appIntent(ViewAchievementDetailsCommonActivity.class).putExtra("achievement_id", 21).putExtra("level", 1)).setup();
        idleUntil(() -> texts(details.get().getWindow().getDecorView()).contains("Level 2 bonus"));
        assertTrue(texts(details.get().getWindow().getDecorView()).contains("Requires: Explore 15 lands"));
        details.pause().stop().destroy();
    }
}
