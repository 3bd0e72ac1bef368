/*
 * Opens the equipment, slot, details and showcase screens with the intents their callers build,
 * under a logged-in session. The checks cover what the screens show and what they change in the
 * shared account store. Activities a screen starts are read from Robolectric's record of started
 * intents instead of being launched, and their action is expected to be the target class's
 * canonical name. Waits use idleUntil wherever a change arrives after a server reply.
 */
package ata.squid.kaw.profile;

import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.row;
import static ata.squid.kaw.StandInSession.shown;
import static ata.squid.kaw.StandInSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ata.common.ActivityUtils;
import ata.core.meta.SharedModel;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.user.Profile;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;

/**
 * The equipment screens, the showcase and the item details popup, each opened the way its caller
 * opens it against the server stand-in, Aldric logged in (helmet 301 on his head, armour 302 unworn).
 */
@RunWith(RobolectricTestRunner.class)
public class EquipmentScreensTest {
    @Rule
    public final TestRule session = StandInSession.loggedIn();

    @Test
    public void ownEquipmentsCountTheWornItemAndASlotOpensItsScreen() {
        int me = SquidApplication.sharedApplication.accountStore.getPlayer().userId;
        EquipmentsActivity screen = open(EquipmentsActivity.class, ActivityUtils.appIntent(EquipmentsActivity.class).putExtra("user_id", me));
        // Only the helmet is worn, so the active count reads 1.
        assertEquals("1", screen.activeEquipmentsCount.getText().toString());

        ((ViewGroup) screen.findViewById(R.id.equipments_tiles_head)).getChildAt(1).performClick();
        // Clicking a head tile starts the slot screen for equipment location 1, which is the
        // location the helmet is worn in.
        Intent slot = shadowOf(screen).getNextStartedActivity();
        assertEquals(EquipmentSlotActivity.class.getCanonicalName(), slot.getAction());
        assertEquals(1, slot.getIntExtra("slot_equipment_location", 0));
    }

    @Test
    public void equippingTheArmourFromItsSlotShowsItWorn() {
        EquipmentSlotActivity screen = open(EquipmentSlotActivity.class,
                ActivityUtils.appIntent(EquipmentSlotActivity.class).putExtra("slot_equipment_location", 2));
        ListView list = screen.findViewById(R.id.equipment_slot_list);
        // The armour's row is found by its displayed name, then its equip button is clicked on the
        // slot screen for location 2.
        row(list, "Item 302").findViewById(R.id.equipment_slot_item_equip_button).performClick();
        // Equipping completes after a reply, so the test waits for the screen's equipped name
        // before reading the store.
        idleUntil(() -> "Item 302".contentEquals(screen.equippedEquipmentName.getText()));
        // Afterwards, the inventory lists location 2 first among item 302's equipped locations.
        assertEquals(2, (int) SquidApplication.sharedApplication.accountStore.getInventory().getItem(302).getEquippedLocations().get(0));
    }

    @Test
    public void equipmentDetailsShowTheItemAndTheMageOpensEnchanting() {
        EquipmentDetailsActivity screen = open(EquipmentDetailsActivity.class, ActivityUtils.appIntent(EquipmentDetailsActivity.class)
                .putExtra("equipment_id", 301).putExtra("equipment_location_id", 1));
        // The details screen is given item 301 and location 1 and shows the item's name.
        assertEquals("Item 301", screen.itemName.getText().toString());

        screen.visitMage.performClick();
        Intent enchant = shadowOf(screen).getNextStartedActivity();
        assertEquals(EnchantItemActivity.class.getCanonicalName(), enchant.getAction());
        // The mage button passes the item id on to the enchanting screen.
        assertEquals(301, enchant.getIntExtra("item_id", 0));
    }

    @Test
    public void anotherPlayersShowcaseShowsHerItemAndATapOpensItsDetails() throws Exception {
        // her profile screen, which opens the showcase, has loaded her profile
        Profile brienne = SharedModel.get(Profile.class, 2);
        // The showcase screen reads the showcase of the profile loaded for player 2, so the test
        // waits for it to be present first.
        idleUntil(() -> brienne.showcase != null);
        ShowcaseActivity screen = open(ShowcaseActivity.class, ActivityUtils.appIntent(ShowcaseActivity.class).putExtra("user_id", 2));
        // The overall count view reads one item owned.
        assertEquals("1\nOWNED\n", texts(screen.findViewById(R.id.showcase_overall_count)));

        GridView grid = screen.findViewById(R.id.showcase_item_grid);
        // The grid's first cell is built directly through its adapter and clicked. The result is a
        // fragment added under the tag "111".
        grid.getAdapter().getView(0, null, grid).performClick();
        idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("111") != null);
    }

    @Test
    public void theWornHelmetRebuiltFromAParcelIsStillWorn() {
        PlayerItem helmet = SquidApplication.sharedApplication.accountStore.getInventory().getItem(301);
        Parcel parcel = Parcel.obtain();
        // The item is written to a Parcel, which is rewound to position 0 before the creator reads
        // it back.
        helmet.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PlayerItem rebuilt = PlayerItem.CREATOR.createFromParcel(parcel);
        // The equipped locations and the count must survive the round trip.
        assertEquals(helmet.getEquippedLocations(), rebuilt.getEquippedLocations());
        assertEquals(helmet.getCount(), rebuilt.getCount());
    }

    @Test
    public void itemDetailsShowTheItemAndPinIt() {
        int me = SquidApplication.sharedApplication.accountStore.getPlayer().userId;
        ShowcaseActivity host = open(ShowcaseActivity.class, ActivityUtils.appIntent(ShowcaseActivity.class).putExtra("user_id", me));
        // showItemDetails adds the dialog through the host's fragment manager and returns it. Its
        // view exists only after the manager runs, hence the wait.
        DialogFragment details = ItemDetailsCommonDialog.showItemDetails(101, false, false, host.getSupportFragmentManager());
        idleUntil(() -> details.getView() != null && shown(details.getView()).contains("Item 101"));

        details.getView().findViewById(R.id.pin_item_image).performClick();
        // The pin takes effect in the inventory's pinned items as soon as the click returns, with
        // no wait.
        assertTrue(SquidApplication.sharedApplication.accountStore.getInventory().getPinnedItems().contains(101));
    }
}
