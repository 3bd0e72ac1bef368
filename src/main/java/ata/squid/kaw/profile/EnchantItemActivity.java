/*
 * Shows one piece of equipment, the materials its next upgrade consumes and how many of each the
 * player owns, and performs that upgrade. onLogin loads the item from the launching intent once,
 * setEquipmentDetail fills the header, and setUpgradeDetail builds the material rows and then
 * calls checkCanUpgrade to enable the enchant button. Each step reads the upgrade as the first
 * entry of the item's upgradeMap and resolves it to a Conversion through the target item's
 * conversionMap. doEnchant sends the upgrade, opens the result screen, and then either closes this
 * screen or switches to the equipment that came back.
 */
package ata.squid.kaw.profile;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.models.player.InventoryUpdateWithResult;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Conversion;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;
import ata.squid.kaw.widget.EquipmentImageView;

import java.util.Map;

public class EnchantItemActivity extends BaseActivity {

    @Injector.InjectView(R.id.enchant_itm_enchant_button)
    public ImageButton enchantButton;

    @Injector.InjectView(R.id.enchant_item_upgrade_list)
    public LinearLayout inputList;

    @Injector.InjectView(R.id.enchant_item_upgrade_list_holder)
    public LinearLayout inputListHolder;

    @Injector.InjectView(R.id.enchant_item_no_upgrade)
    public TextView noUpgradeText;

    @Injector.InjectView(R.id.enchant_item_name)
    public TextView itemName;

    @Injector.InjectView(R.id.enchant_item_level)
    public TextView upgradeLevelText;

    @Injector.InjectView(R.id.enchant_item_header)
    public LinearLayout header;

    @Injector.InjectView(R.id.enchant_item_equipment_image)
    public EquipmentImageView equipmentImage;

    /**
     * Set in onLogin from the intent, and replaced by doEnchant when an upgrade returns new
     * equipment.
     */
    private Item equipmentItem;
    private PlayerItem equipmentPlayerItem;
    /**
     * Read from the "item_location" extra and only passed on to the equipment details screen.
     */
    int equipmentLocation;

    /**
     * Enables the button only when an upgrade exists and the inventory holds at least the required
     * count of every input. For example, an input needing 3 with 2 owned disables it, and an item
     * without an upgradeMap leaves it disabled.
     */
    private void checkCanUpgrade() {
        boolean hasConversion = false;
        boolean hasAllInputs = true;
        if (equipmentItem.upgradeMap != null && equipmentItem.upgradeMap.size() > 0) {
            hasConversion = true;
            // Only the first entry is used; its value names the target item and which of that
            // item's conversions applies.
            Map.Entry<Integer, Item.ConversionLookup> upgrade = equipmentItem.upgradeMap.entrySet().asList().get(0);
            Item.ConversionLookup lookup = upgrade.getValue();
            Item upgradeItem = core.techTree.getItem(lookup.itemId);
            Conversion conversion = upgradeItem.conversionMap.get(lookup.conversionId);

            // Unlike setUpgradeDetail, this loop also checks the equipment itself when the
            // conversion lists it as an input.
            for (Map.Entry<Integer, Integer> e : conversion.getItems().entrySet()) {
                Item mat = core.techTree.getItem(e.getKey());
                int qty = e.getValue();
                PlayerItem inventoryItem = core.accountStore.getInventory().getItem(mat.id);
                // A material that is not in the inventory counts as 0 owned.
                int tot = inventoryItem == null ? 0 : inventoryItem.getCount();
                if(tot < qty) {
                    hasAllInputs = false;
                }
            }
        }
        
        if (hasAllInputs && hasConversion) {
            enchantButton.setEnabled(true);
        } else {
            enchantButton.setEnabled(false);
        }
    }

    private void doEnchant() {
        // Returns without sending a request when there is no upgrade to perform.
        if (equipmentItem == null || equipmentItem.upgradeMap == null || equipmentItem.upgradeMap.isEmpty()) {
            return;
        }
        Map.Entry<Integer, Item.ConversionLookup> first = equipmentItem.upgradeMap.entrySet().asList().get(0);
        Item.ConversionLookup lookup = first.getValue();
        int conversionId = lookup.conversionId;
        int itemLocation = 0;
        boolean onProfile;
        // Copies held in the inventory are upgraded from there with location 0; otherwise the item
        // is taken from its first equipped location and flagged as on the profile, which is sent
        // as 1.
        if (equipmentPlayerItem.getInventoryCount() > 0) {
            onProfile = false;
        } else {
            onProfile = true;
            itemLocation = equipmentPlayerItem.getEquippedLocations().get(0);
        }
        
        core.userManager.upgradeItem(equipmentItem.id, conversionId, onProfile ? 1 : 0, itemLocation, 
                new BaseActivity.ProgressCallback<InventoryUpdateWithResult>(ActivityUtils.tr(R.string.enchantment_enchanting)) {
            @Override
            protected void onResult(InventoryUpdateWithResult result) throws RemoteClient.FriendlyException {
                Integer returnItem = null;
                
                // Picks an equipment or avatar item with a positive count from the update. If
                // several match, the last one in the list wins; if none match, returnItem stays
                // null.
                for (PlayerItem i : result.userItemUpdates) {
                    Item item = core.techTree.getItem(i.id);
                    if (i.getCount() > 0 && (item.getType() == Item.Type.EQUIPMENT || item.getType() == Item.Type.AVATAR)) {
                        returnItem = i.id;
                    }
                }
                
                // The result screen receives the outcome, its description, and both the original
                // and resulting item ids; the resulting id is null when no item was found.
                Intent intent = ActivityUtils.appIntent(EnchantResultActivity.class);
                intent.putExtra("result", result.result);
                intent.putExtra("description", result.description);
                intent.putExtra("original_equipment_id", equipmentItem.id);
                intent.putExtra("result_equipment_id", returnItem);
                startActivity(intent);
                
                if (returnItem == null) {
                    // if the item is used up, then return to the previous screen.
                    EnchantItemActivity.this.finish();
                } else {
                    // switch to the upgraded equipment.
                    equipmentItem = core.techTree.getItem(returnItem);
                    equipmentPlayerItem = core.accountStore.getInventory().getItem(returnItem);
                }
            }
        });
    }
    
    private void setEquipmentDetail(final int itemID) {
        Item equipment = core.techTree.getItem(itemID);
        itemName.setText(equipment.name);
        equipmentImage.setEquipment(itemID, false, equipment.level, true);

        // Tapping the header opens the details screen for this item, at the location this screen
        // was launched with.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent equipDetail = ActivityUtils.appIntent(EquipmentDetailsActivity.class);
                equipDetail.putExtra("equipment_id", itemID);
                equipDetail.putExtra("equipment_location_id", equipmentLocation);
                startActivity(equipDetail);
            }
        });
    }
    
    private void setUpgradeDetail(int itemID) {
        Item equipment = core.techTree.getItem(itemID);
        // A missing level is shown as 0.
        upgradeLevelText.setText(ActivityUtils.tr(R.string.enchant_item_upgrade_level, equipment.level == null ? 0 : equipment.level));
        
        if (equipment.upgradeMap != null && equipment.upgradeMap.size() > 0) {
            Map.Entry<Integer, Item.ConversionLookup> upgrade = equipment.upgradeMap.entrySet().asList().get(0);
            Item.ConversionLookup lookup = upgrade.getValue();
            Item upgradeItem = core.techTree.getItem(lookup.itemId);
            Conversion conversion = upgradeItem.conversionMap.get(lookup.conversionId);
            // Old rows are cleared before the list is rebuilt, so repeated calls do not stack
            // duplicate rows.
            inputList.removeAllViews();

            for (Map.Entry<Integer, Integer> e : conversion.getItems().entrySet()) {
                Item mat = core.techTree.getItem(e.getKey());
                // The equipment being upgraded is not shown as one of its own materials.
                if (mat.id == equipment.id) {
                    continue;
                }
                int qty = e.getValue();
                PlayerItem inventoryItem = core.accountStore.getInventory().getItem(mat.id);
                int tot = inventoryItem == null ? 0 : inventoryItem.getCount();

                // Each row shows the material name with the required count, such as "Name (3)",
                // plus the owned count, which turns red when the player has fewer than required.
                View view = getLayoutInflater().inflate(R.layout.enchantment_input, inputList, false);
                ((TextView)view.findViewById(R.id.enchantment_input_name)).setText(mat.name + " (" + Integer.toString(qty)
                        + ")");
                ((TextView)view.findViewById(R.id.enchantment_input_quantity)).setText(ActivityUtils.tr(R.string.enchantment_item_have, Integer.toString(tot)));
                
                if(tot < qty) {
                    ((TextView)view.findViewById(R.id.enchantment_input_quantity)).setTextColor(Color.RED);
                }
                
                core.mediaStore.fetchItemImage(mat.id, false, (ImageView)view.findViewById(R.id.enchantment_input_image));
                view.setOnClickListener(new InputClickListener(mat.id));
                inputList.addView(view);
            }
            // The list is shown and the no-upgrade text hidden only in this branch; without an
            // upgrade, both keep the visibility they already had.
            inputListHolder.setVisibility(View.VISIBLE);
            noUpgradeText.setVisibility(View.GONE);
        }
        
        // Runs whether or not an upgrade exists, so the button state is set again on every call.
        checkCanUpgrade();
    }
    
    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithChatShell(R.layout.enchant_item);
        setTitle(R.string.enchant_item_title);

        // Loaded only when unset, so an item that doEnchant switched in is not replaced by the
        // intent's original id when onLogin runs again.
        if (equipmentItem == null) {
            Bundle bundle = getIntent().getExtras();
            equipmentLocation = bundle.getInt("item_location");
            equipmentItem = core.techTree.getItem(bundle.getInt("item_id"));
            equipmentPlayerItem = core.accountStore.getInventory().getItem(bundle.getInt("item_id"));
        }

        int itemID = equipmentItem.id;
        setEquipmentDetail(itemID);
        setUpgradeDetail(itemID);
        
        enchantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doEnchant();
            }
        });
    }
    
    /**
     * Holds one material's id so that its row opens the details dialog for that item.
     */
    private class InputClickListener implements View.OnClickListener {

        int itemID;
        
        public InputClickListener(int item) {
            itemID = item;
        }
        
        @Override
        public void onClick(View v) {
            ItemDetailsCommonDialog.showItemDetails(itemID, false, false, getSupportFragmentManager());
        }
    }
}
