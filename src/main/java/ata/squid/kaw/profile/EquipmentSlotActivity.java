/*
 * Shows one equipment slot: the item currently in it (or a default picture for the slot) above a
 * list of inventory items that fit the slot, each listed with its stat difference from the
 * equipped item. onLogin reads the slot index from the intent, sets the layout and title, then
 * calls loadMainView. loadMainView finds what is equipped, fills the top panel and then builds the
 * list. setEquippedItemDetail stores the equipped item's stats in fields that the adapter later
 * subtracts, so the panel must be filled before the list is bound. The equip and unequip requests
 * go through userManager, and their callbacks update the equipped state and re-run loadMainView.
 */
package ata.squid.kaw.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.widget.SquidListView;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.InventoryUpdate;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;
import ata.squid.kaw.widget.EquipmentImageView;

import java.util.List;

/**
 * Screen for a single slot, where the slot index comes from the "slot_equipment_location" extra
 * and stays fixed for the activity's life.
 */
public class EquipmentSlotActivity extends BaseActivity {
    /**
     * Lists the candidate items for this slot, one row per item from
     * getValidEquipmentItemsByLocation.
     */
    @Injector.InjectView(R.id.equipment_slot_list) public SquidListView equipmentList;

    @Injector.InjectView(R.id.equipment_slot_equipment_avatar) public EquipmentImageView equippedEquipmentAvatar;
    @Injector.InjectView(R.id.equipment_slot_unequip_button) public ImageButton equippedUnequipButton;
    @Injector.InjectView(R.id.equipment_slot_equipment_name) public TextView equippedEquipmentName;
    @Injector.InjectView(R.id.equipment_slot_attack_value) public TextView attackValue;
    @Injector.InjectView(R.id.equipment_slot_defense_value) public TextView defenseValue;
    @Injector.InjectView(R.id.equipment_slot_spy_attack_value) public TextView spyAttackValue;
    @Injector.InjectView(R.id.equipment_slot_spy_defense_value) public TextView spyDefenseValue;
    @Injector.InjectView(R.id.equipment_slot_plunder_pve_value) public TextView plunderPveValue;
    @Injector.InjectView(R.id.equipment_slot_plunder_pvp_value) public TextView plunderPvpValue;

    /**
     * Exactly one of these two layouts is visible at a time: setEquippedItemDetail shows the
     * equipped one and setUnequippedItemDetail shows the other.
     */
    @Injector.InjectView(R.id.equipment_slot_equipped_layout) public ViewGroup equippedLayout;
    @Injector.InjectView(R.id.equipment_slot_unequipped_layout) public ViewGroup unequippedLayout;
    @Injector.InjectView(R.id.equipment_slot_unequipped_avatar) public EquipmentImageView slotAvatar;

    /**
     * Shared by loadMainView, the equip and unequip callbacks, and bindView, which uses it to
     * decide whether rows show differences or raw values.
     */
    private boolean isSlotEquipped = false;
    /**
     * Slot index, used as an id compared against each item's equipped locations and as an index
     * into the slot name and default image arrays.
     */
    private int equipmentLocation;
    private int equippedItemId;
    /**
     * Baseline stats of the equipped item, reset and refilled by setEquippedItemDetail; bindView
     * subtracts them from each candidate's stats.
     */
    private long equippedItemAbsoluteAttack;
    private long equippedItemAbsoluteDefense;
    private long equippedItemAbsoluteSpyAttack;
    private long equippedItemAbsoluteSpyDefense;
    private double equippedItemPlunderPveBonus;
    private double equippedItemPlunderPvpBonus;
    /**
     * Fixed to 1 in onLogin and passed to the equip request and the checked-time update.
     */
    public int world;

    private Player player;

    /**
     * Sends the equip request for this slot with the item id, two zero arguments, the world and
     * the slot; once the result arrives, the slot is marked as holding this item and the whole
     * screen is rebuilt.
     */
    private void equipItem(final PlayerItem equipItem) {
        core.userManager.equipItem(equipItem.id, 0, 0, world, equipmentLocation,
                new ProgressCallback<InventoryUpdate>(ActivityUtils.tr(R.string.equipment_equipping)) {
                    @Override
                    protected void onResult(InventoryUpdate result)
                            throws RemoteClient.FriendlyException {
                        isSlotEquipped = true;
                        equippedItemId = equipItem.id;
                        loadMainView();
                    }
                });
    }

    /**
     * Works out what the slot holds, fills the top panel to match, then rebuilds the candidate
     * list; the list comes last because its rows read the baseline stats the panel step stores.
     */
    private void loadMainView() {
        // Find out whether or not this slot is equipped and if so, which item is equipped
        if (Item.EquipmentLocation.fromInt(equipmentLocation) == Item.EquipmentLocation.AVATAR) {
            // The avatar slot is not looked up in the inventory; it always counts as equipped with
            // the player's avatarId.
            isSlotEquipped = true;
            equippedItemId = player.avatarId;
        } else {
            // Scans every equipment item and each location it reports as equipped; if several
            // match, the last one seen wins. The loop only ever sets the flag to true, so when
            // nothing matches, the value held on entry stands (the unequip callback sets it to
            // false beforehand).
            for(PlayerItem pi : core.accountStore.getInventory().getItems(Item.Type.EQUIPMENT).values()) {
                for(Integer equipLocation : pi.getEquippedLocations()) {
                    if (equipLocation == equipmentLocation) {
                        isSlotEquipped = true;
                        equippedItemId = pi.id;
                    }
                }
            }
        }

        // If it is equipped, load the details
        if (isSlotEquipped)
            setEquippedItemDetail(equippedItemId, equipmentLocation);
        else
            setUnequippedItemDetail(equipmentLocation);

        // Load the list of available items
        setAvailableEquipmentList(Item.EquipmentLocation.fromInt(equipmentLocation));
    }

    /**
     * The list is built in one synchronous call, so the loading indicator is shown and hidden
     * around it within the same pass.
     */
    private void setAvailableEquipmentList(Item.EquipmentLocation equipmentLocation) {
        equipmentList.showLoading();
        equipmentList.setAdapter(new EquipmentItemAdapter(core.accountStore.getInventory().getValidEquipmentItemsByLocation(equipmentLocation.getEquipmentLocationId(), false)));
        equipmentList.hideLoading();
    }

    /**
     * Fills the equipped panel and stores this item's stats as the baseline for the list's
     * comparisons; the parameters are captured by the click listeners below.
     */
    private void setEquippedItemDetail(final int equippedItemId, final int equipmentLocationId) {
        // Load some initial variables
        equippedItemAbsoluteAttack = 0;
        equippedItemAbsoluteDefense = 0;
        equippedItemAbsoluteSpyAttack = 0;
        equippedItemAbsoluteSpyDefense = 0;
        equippedItemPlunderPveBonus = 0;
        equippedItemPlunderPvpBonus = 0;

        unequippedLayout.setVisibility(View.GONE);
        equippedLayout.setVisibility(View.VISIBLE);

        // Load item
        final Item equippedItem = core.techTree.getItem(equippedItemId);

        // Set values
        if(equippedItem.isPercentage) {
            // Percentage items are turned into absolute numbers through accountStore, so they can
            // be compared with flat items in the same units.
            equippedItemAbsoluteAttack = core.accountStore.getMaxAttackAbsolutePercentage(equippedItem.attack);
            equippedItemAbsoluteDefense = core.accountStore.getMaxDefenseAbsolutePercentage(equippedItem.defense);

            equippedItemAbsoluteSpyAttack = core.accountStore.getMaxSpyAttackAbsolutePercentage(equippedItem.spyAttack);
            equippedItemAbsoluteSpyDefense = core.accountStore.getMaxSpyDefenseAbsolutePercentage(equippedItem.spyDefense);
        } else {
            // Flat items carry absolute values already and are only narrowed to long.
            equippedItemAbsoluteAttack = (long)equippedItem.attack;
            equippedItemAbsoluteDefense = (long)equippedItem.defense;

            equippedItemAbsoluteSpyAttack = (long)equippedItem.spyAttack;
            equippedItemAbsoluteSpyDefense = (long)equippedItem.spyDefense;
        }

        // Plunder bonuses stay as doubles and are shown with a "%" suffix.
        equippedItemPlunderPveBonus = equippedItem.pvePlunder;
        equippedItemPlunderPvpBonus = equippedItem.pvpPlunder;

        // Equipment name
        equippedEquipmentName.setText(equippedItem.name);

        // Avatar
        equippedEquipmentAvatar.setEquipment(equippedItem.id, false, equippedItem.level, false);

        // Hide unequip button
        if (equippedItem.getType() == Item.Type.AVATAR)
            equippedUnequipButton.setVisibility(View.GONE);

        // Unequip item
        equippedUnequipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the player's copy of the item by its tech-tree id and unequips it with
                // world 1 and this panel's slot id.
                unequipItem(core.accountStore.getInventory().getItem(equippedItem.id), 1, equipmentLocationId);
            }
        });

        // Go to equipment details
        equippedEquipmentAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the details screen for the equipped item, passing the item id and the slot
                // id as extras.
                Intent intent = ActivityUtils.appIntent(EquipmentDetailsActivity.class);
                intent.putExtra("equipment_id", equippedItemId);
                intent.putExtra("equipment_location_id", equipmentLocationId);
                startActivity(intent);
            }
        });

        // Equipment values
        attackValue.setText(ActivityUtils.tr(R.string.equipment_value_positive,
                TunaUtility.formatDecimal(equippedItemAbsoluteAttack)));
        // The equipped item's own values always use the positive template, since nothing is
        // subtracted from them.
        defenseValue.setText(ActivityUtils.tr(R.string.equipment_value_positive,
                TunaUtility.formatDecimal(equippedItemAbsoluteDefense)));
        spyAttackValue.setText(ActivityUtils.tr(R.string.equipment_value_positive,
                TunaUtility.formatDecimal(equippedItemAbsoluteSpyAttack)));
        spyDefenseValue.setText(ActivityUtils.tr(R.string.equipment_value_positive,
                TunaUtility.formatDecimal(equippedItemAbsoluteSpyDefense)));
        plunderPveValue.setText(ActivityUtils.tr(R.string.equipment_value_positive,
                TunaUtility.formatFloatDecimal(equippedItemPlunderPveBonus))+"%");
        plunderPvpValue.setText(ActivityUtils.tr(R.string.equipment_value_positive,
                TunaUtility.formatFloatDecimal(equippedItemPlunderPvpBonus))+"%");
    }

    /**
     * Shows the empty-slot layout with the slot's default image, taken from a typed array indexed
     * by the slot number, with 0 as the fallback resource if the entry is missing.
     */
    private void setUnequippedItemDetail(int equipmentLocation) {
        equippedLayout.setVisibility(View.GONE);
        unequippedLayout.setVisibility(View.VISIBLE);

        slotAvatar.setImageResource(getResources().obtainTypedArray(R.array.equipment_default_images)
                .getResourceId(equipmentLocation, 0));
    }

    // Unequip item
    private void unequipItem(PlayerItem unequipItem, int world, int equipmentLocationId) {
        // Once the unequip result arrives, the equipped state is cleared to false and -1 before
        // the rebuild; if the inventory still reports an item in this slot, the scan in
        // loadMainView marks it equipped again.
        core.userManager.unequipItem(unequipItem.id, world, equipmentLocationId,
                new ProgressCallback<InventoryUpdate>(ActivityUtils.tr(R.string.equipment_unequipping)) {
                    @Override
                    protected void onResult(InventoryUpdate result)
                            throws RemoteClient.FriendlyException {
                        isSlotEquipped = false;
                        equippedItemId = -1;
                        loadMainView();
                    }
                });
    }

    // Entry point
    @Override
    public void onLogin() {
        // Cached for loadMainView, which reads avatarId from it for the avatar slot.
        player = core.accountStore.getPlayer();

        Bundle extra = getIntent().getExtras();

        // The layout is set before loadMainView touches any of the view fields.
        setContentViewWithChatShell(R.layout.equipment_slot);

        // Missing this extra gives 0 from getInt, which selects the first slot name and image.
        equipmentLocation = extra.getInt("slot_equipment_location");
        // The slot number indexes the localized slot names, so it must be within that array's
        // bounds.
        setTitle(getResources().getStringArray(R.array.equipment_location_names)[equipmentLocation]);

        // The same world value, 1, is used for the equip request and the checked-time update
        // below; the unequip click passes its own literal 1.
        world = 1;

        loadMainView();

        // Records that this slot was viewed, passing no callback, so the outcome is not handled
        // here.
        core.userManager.updateEquipmentLocationCheckedTime(world, equipmentLocation, null);
    }

    //Equip Item List Adapter
    public class EquipmentItemAdapter extends Injector.InjectorAdapter<EquipmentItemViewHolder, Item> {
        /**
         * Binds each candidate Item into a row of the equipment_slot_items layout, reading the
         * baseline fields of the enclosing activity.
         */
        public EquipmentItemAdapter(List<Item> equipmentItems) {
            super(EquipmentSlotActivity.this, R.layout.equipment_slot_items, EquipmentItemViewHolder.class, equipmentItems);
        }

        /**
         * Fills one row: stat values converted to absolute numbers as in the top panel, then
         * reduced by the equipped baseline when the slot is filled, each shown as a signed
         * magnitude with an arrow.
         */
        @Override
        protected void bindView(int position,final Item equipmentItem, View v,
                                ViewGroup parent, EquipmentItemViewHolder vh) {

            vh.itemAvatar.setEquipment(equipmentItem.id, false, equipmentItem.level, false);
            vh.itemAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = ActivityUtils.appIntent(EquipmentDetailsActivity.class);
                    intent.putExtra("equipment_id", equipmentItem.id);
                    // Passes the slot currently being viewed, not the item's own location, so the
                    // details screen opens in the context of this slot.
                    intent.putExtra("equipment_location_id", equipmentLocation);
                    startActivity(intent);
                }
            });

            vh.itemName.setText(equipmentItem.name);

            long absoluteAttack;
            long absoluteDefense;
            long absoluteSpyAttack;
            long absoluteSpyDefense;

            if(equipmentItem.isPercentage) {
                absoluteAttack = core.accountStore.getMaxAttackAbsolutePercentage(equipmentItem.attack);
                absoluteDefense = core.accountStore.getMaxDefenseAbsolutePercentage(equipmentItem.defense);

                absoluteSpyAttack = core.accountStore.getMaxSpyAttackAbsolutePercentage(equipmentItem.spyAttack);
                absoluteSpyDefense = core.accountStore.getMaxSpyDefenseAbsolutePercentage(equipmentItem.spyDefense);
            } else {
                absoluteAttack = (long)equipmentItem.attack;
                absoluteDefense = (long)equipmentItem.defense;

                absoluteSpyAttack = (long)equipmentItem.spyAttack;
                absoluteSpyDefense = (long)equipmentItem.spyDefense;
            }

            double plunderPveBonus = equipmentItem.pvePlunder;
            double plunderPvpBonus = equipmentItem.pvpPlunder;

            // Turns raw values into differences. For example, with 100 attack equipped and a
            // candidate at 80, absoluteAttack becomes -20; the row shows the negative template
            // with 20 and a down arrow. An empty slot shows the candidate's raw values.
            if(isSlotEquipped) {
                absoluteAttack -= equippedItemAbsoluteAttack;
                absoluteDefense -= equippedItemAbsoluteDefense;

                absoluteSpyAttack -= equippedItemAbsoluteSpyAttack;
                absoluteSpyDefense -= equippedItemAbsoluteSpyDefense;

                plunderPveBonus -= equippedItemPlunderPveBonus;
                plunderPvpBonus -= equippedItemPlunderPvpBonus;
            }

            // The sign selects the positive or negative template and only the magnitude is
            // formatted, so the formatter never sees a minus sign.
            vh.itemAttackValue.setText(ActivityUtils.tr(absoluteAttack >= 0
                            ? R.string.equipment_value_positive
                            : R.string.equipment_value_negative,
                    TunaUtility.formatDecimal(absoluteAttack >= 0
                            ? absoluteAttack
                            : (absoluteAttack*-1))
            ));
            vh.itemDefenseValue.setText(ActivityUtils.tr(absoluteDefense >= 0
                            ? R.string.equipment_value_positive
                            : R.string.equipment_value_negative,
                    TunaUtility.formatDecimal(absoluteDefense >= 0
                            ? absoluteDefense
                            : (absoluteDefense*-1))
            ));

            vh.itemSpyAttackValue.setText(ActivityUtils.tr(absoluteSpyAttack >= 0
                            ? R.string.equipment_value_positive
                            : R.string.equipment_value_negative,
                    TunaUtility.formatDecimal(absoluteSpyAttack >= 0
                            ? absoluteSpyAttack
                            : (absoluteSpyAttack*-1))
            ));
            vh.itemSpyDefenseValue.setText(ActivityUtils.tr(absoluteSpyDefense >= 0
                            ? R.string.equipment_value_positive
                            : R.string.equipment_value_negative,
                    TunaUtility.formatDecimal(absoluteSpyDefense >= 0
                            ? absoluteSpyDefense
                            : (-1) * absoluteSpyDefense)
            ));

            // Plunder differences go through the same sign and magnitude split, using the float
            // formatter, with "%" appended after the template is filled.
            vh.itemPlunderPveBonusValue.setText(ActivityUtils.tr(plunderPveBonus >= 0
                            ? R.string.equipment_value_positive
                            : R.string.equipment_value_negative,
                    TunaUtility.formatFloatDecimal(plunderPveBonus >= 0
                            ? plunderPveBonus
                            : (plunderPveBonus*-1))
            )+"%");
            vh.itemPlunderPvpBonusValue.setText(ActivityUtils.tr(plunderPvpBonus >= 0
                            ? R.string.equipment_value_positive
                            : R.string.equipment_value_negative,
                    TunaUtility.formatFloatDecimal(plunderPvpBonus >= 0
                            ? plunderPvpBonus
                            : (-1 * plunderPvpBonus))
            )+"%");

            // Show or hide arrows
            if(absoluteAttack > 0) {
                vh.soldierAttackArrow.setImageResource(R.drawable.arrow_up);
                vh.soldierAttackArrow.setVisibility(View.VISIBLE);
            } else if (absoluteAttack < 0) {
                vh.soldierAttackArrow.setImageResource(R.drawable.arrow_down);
                vh.soldierAttackArrow.setVisibility(View.VISIBLE);
            } else {
                vh.soldierAttackArrow.setVisibility(View.INVISIBLE);
            }

            if(absoluteDefense > 0) {
                vh.soldierDefenseArrow.setImageResource(R.drawable.arrow_up);
                vh.soldierDefenseArrow.setVisibility(View.VISIBLE);
            } else if(absoluteDefense < 0) {
                vh.soldierDefenseArrow.setImageResource(R.drawable.arrow_down);
                vh.soldierDefenseArrow.setVisibility(View.VISIBLE);
            } else {
                vh.soldierDefenseArrow.setVisibility(View.INVISIBLE);
            }

            if(absoluteSpyAttack > 0) {
                vh.spyAttackArrow.setImageResource(R.drawable.arrow_up);
                vh.spyAttackArrow.setVisibility(View.VISIBLE);
            } else if(absoluteSpyAttack < 0) {
                vh.spyAttackArrow.setImageResource(R.drawable.arrow_down);
                vh.spyAttackArrow.setVisibility(View.VISIBLE);
            } else {
                vh.spyAttackArrow.setVisibility(View.INVISIBLE);
            }

            if(absoluteSpyDefense > 0) {
                vh.spyDefenseArrow.setImageResource(R.drawable.arrow_up);
                vh.spyDefenseArrow.setVisibility(View.VISIBLE);
            } else if (absoluteSpyDefense < 0) {
                vh.spyDefenseArrow.setImageResource(R.drawable.arrow_down);
                vh.spyDefenseArrow.setVisibility(View.VISIBLE);
            } else {
                vh.spyDefenseArrow.setVisibility(View.INVISIBLE);
            }

            if(plunderPveBonus > 0) {
                vh.plunderPveArrow.setImageResource(R.drawable.arrow_up);
                vh.plunderPveArrow.setVisibility(View.VISIBLE);
            } else if(plunderPveBonus < 0) {
                vh.plunderPveArrow.setImageResource(R.drawable.arrow_down);
                vh.plunderPveArrow.setVisibility(View.VISIBLE);
            } else {
                vh.plunderPveArrow.setVisibility(View.INVISIBLE);
            }

            if(plunderPvpBonus > 0) {
                vh.plunderPvpArrow.setImageResource(R.drawable.arrow_up);
                vh.plunderPvpArrow.setVisibility(View.VISIBLE);
            } else if(plunderPvpBonus < 0) {
                vh.plunderPvpArrow.setImageResource(R.drawable.arrow_down);
                vh.plunderPvpArrow.setVisibility(View.VISIBLE);
            } else {
                vh.plunderPvpArrow.setVisibility(View.INVISIBLE);
            }

            // Looks up the player's copy of the item by its tech-tree id and hands it to
            // equipItem, which rebuilds the screen once the request succeeds.
            vh.itemEquipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    equipItem(core.accountStore.getInventory().getItem(equipmentItem.id));
                }
            });
        }
    }

    /**
     * Holds the views of one list row, which the InjectorAdapter fills from the annotated ids for
     * each bound row.
     */
    public static class EquipmentItemViewHolder {
        @Injector.InjectView(R.id.equipment_slot_item_avatar) public EquipmentImageView itemAvatar;
        @Injector.InjectView(R.id.equipment_slot_item_equip_button) public ImageButton itemEquipButton;
        @Injector.InjectView(R.id.equipment_slot_item_name) public TextView itemName;

        @Injector.InjectView(R.id.equipment_slot_item_attack_value) public TextView itemAttackValue;
        @Injector.InjectView(R.id.equipment_slot_item_defense_value) public TextView itemDefenseValue;
        @Injector.InjectView(R.id.equipment_slot_item_spy_attack_value) public TextView itemSpyAttackValue;
        @Injector.InjectView(R.id.equipment_slot_item_spy_defense_value) public TextView itemSpyDefenseValue;
        @Injector.InjectView(R.id.equipment_slot_item_plunder_pve_value) public TextView itemPlunderPveBonusValue;
        @Injector.InjectView(R.id.equipment_slot_item_plunder_pvp_value) public TextView itemPlunderPvpBonusValue;

        @Injector.InjectView(R.id.equipment_slot_soldier_attack_arrow) public ImageView soldierAttackArrow;
        @Injector.InjectView(R.id.equipment_slot_soldier_defense_arrow) public ImageView soldierDefenseArrow;
        @Injector.InjectView(R.id.equipment_slot_spy_attack_arrow) public ImageView spyAttackArrow;
        @Injector.InjectView(R.id.equipment_slot_spy_defense_arrow) public ImageView spyDefenseArrow;
        @Injector.InjectView(R.id.equipment_slot_plunder_pve_arrow) public ImageView plunderPveArrow;
        @Injector.InjectView(R.id.equipment_slot_plunder_pvp_arrow) public ImageView plunderPvpArrow;
    }
}
