/*
 * Displays one equipment item's details from the tech tree and, when the account qualifies, offers
 * a button that opens EnchantItemActivity for that item. onLogin sets the layout and title, reads
 * the item id, slot index and ownership flag from the intent extras, and passes the id and slot to
 * setEquipmentDetail to fill in the name, description, slot name, avatar and stat texts. It then
 * checks the account's castle achievement level and the item's upgrade map to decide whether to
 * make the mage button visible. The button's listener forwards the same id and slot to the enchant
 * screen.
 */
package ata.squid.kaw.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;
import ata.squid.kaw.widget.EquipmentImageView;

import java.util.Map;

public class EquipmentDetailsActivity extends BaseActivity {
    /**
     * Achievement whose level gates the mage button; the level must be greater than 1.
     */
    public final static int CASTLE_ACHIEVEMENT_ID = 55;

    @Injector.InjectView(R.id.equipment_details_item_name)
    public TextView itemName;

    @Injector.InjectView(R.id.equipment_details_item_desc)
    public TextView itemDescription;

    @Injector.InjectView(R.id.equipment_details_item_avatar)
    public EquipmentImageView itemAvatar;

    @Injector.InjectView(R.id.equipment_details_item_attack_value)
    public TextView itemAttackValue;

    @Injector.InjectView(R.id.equipment_details_item_defense_value)
    public TextView itemDefenseValue;

    @Injector.InjectView(R.id.equipment_details_item_spy_attack_value)
    public TextView itemSpyAttackValue;

    @Injector.InjectView(R.id.equipment_details_item_spy_defense_value)
    public TextView itemSpyDefenseValue;

    @Injector.InjectView(R.id.equipment_details_item_plunder_pve_value)
    public TextView itemPlunderPveValue;

    @Injector.InjectView(R.id.equipment_details_item_plunder_pvp_value)
    public TextView itemPlunderPvpValue;

    @Injector.InjectView(R.id.equipment_details_item_type)
    public TextView itemEquipmentLocation;

    @Injector.InjectView(R.id.equipment_details_visit_mage)
    public ImageButton visitMage;

    /**
     * equipmentLocation indexes the equipment_location_names array directly, so a value outside
     * that array throws ArrayIndexOutOfBoundsException.
     */
    private void setEquipmentDetail(int equipmentId, int equipmentLocation) {
        Item item = core.techTree.getItem(equipmentId);

        // Item name.
        itemName.setText(item.name);

        // Item description.
        if (item.description != null) {
            itemDescription.setText(item.description);
        } else {
            // A null description hides the view instead of leaving an empty gap.
            itemDescription.setVisibility(View.GONE);
        }

        // Item equipment type
        String equipmentLoc = getResources().getStringArray(R.array.equipment_location_names)[equipmentLocation];
        itemEquipmentLocation.setText(equipmentLoc);

        // Item avatar.
        itemAvatar.setEquipment(item.id, false, item.level, true);

        // Item attack value, defense value, spy attack/defense value and plunder pve/pvp value.
        if (!item.isPercentage) {
            // Flat stats are truncated to long before formatting, so 7.9 shows as 7.
            itemAttackValue.setText(ActivityUtils.tr(R.string.equipment_value_positive,TunaUtility.formatDecimal((long)item.attack)));
            itemDefenseValue.setText(ActivityUtils.tr(R.string.equipment_value_positive,TunaUtility.formatDecimal((long)item.defense)));
            itemSpyAttackValue.setText(ActivityUtils.tr(R.string.equipment_value_positive,TunaUtility.formatDecimal((long)item.spyAttack)));
            itemSpyDefenseValue.setText(ActivityUtils.tr(R.string.equipment_value_positive,TunaUtility.formatDecimal((long)item.spyDefense)));
        } else {
            // Percentage stats keep their fraction and are wrapped first in the positive-value
            // template, then in the percentage template.
            itemAttackValue.setText(ActivityUtils.tr(R.string.equipment_value_percentage,
                    ActivityUtils.tr(R.string.equipment_value_positive, TunaUtility.formatFloatDecimal(item.attack))));
            itemDefenseValue.setText(ActivityUtils.tr(R.string.equipment_value_percentage,
                    ActivityUtils.tr(R.string.equipment_value_positive, TunaUtility.formatFloatDecimal(item.defense))));
            itemSpyAttackValue.setText(ActivityUtils.tr(R.string.equipment_value_percentage,
                    ActivityUtils.tr(R.string.equipment_value_positive, TunaUtility.formatFloatDecimal(item.spyAttack))));
            itemSpyDefenseValue.setText(ActivityUtils.tr(R.string.equipment_value_percentage,
                    ActivityUtils.tr(R.string.equipment_value_positive, TunaUtility.formatFloatDecimal(item.spyDefense))));
        }
        // Plunder values are always shown as percentages, even for flat items.
        itemPlunderPveValue.setText(ActivityUtils.tr(R.string.equipment_value_percentage,
                ActivityUtils.tr(R.string.equipment_value_positive, TunaUtility.formatFloatDecimal(item.pvePlunder))));
        itemPlunderPvpValue.setText(ActivityUtils.tr(R.string.equipment_value_percentage,
                ActivityUtils.tr(R.string.equipment_value_positive, TunaUtility.formatFloatDecimal(item.pvpPlunder))));
    }

    @Override
    public void onLogin() {
        setContentViewWithChatShell(R.layout.equipment_details);
        setTitle(R.string.equipment_details_title);

        Bundle extras = getIntent().getExtras();
        // Both ids fall back to 0 when their extras are absent, so slot 0's name is shown for a
        // missing location.
        final int equipmentId = extras.getInt("equipment_id");
        final int equipmentLocation = extras.getInt("equipment_location_id");
        // Ownership defaults to true, so callers must pass false explicitly when showing someone
        // else's item, or the mage button may appear.
        boolean isOwner = extras.getBoolean("own_equipment",true);

        setEquipmentDetail(equipmentId, equipmentLocation);

        // The same item is fetched again here because its upgrade map is needed for the button
        // check.
        Item item = core.techTree.getItem(equipmentId);

        // show visit mage button only for own upgradable items once the castle achievement level is above 1
        if (core.accountStore.getAccolades().getAchievementLevel(CASTLE_ACHIEVEMENT_ID) > 1) {
            Map<?, ?> upgradeMap = item.upgradeMap;
            // A null map and an empty map are treated alike; this code only ever makes the button
            // visible, so it otherwise keeps the visibility it already has.
            if (upgradeMap != null && upgradeMap.size() > 0 && isOwner) {
                visitMage.setVisibility(View.VISIBLE);
            }
        }

        // Visit button goes to the Mage with this item as parameters
        visitMage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent enchantIntent = ActivityUtils.appIntent(EnchantItemActivity.class);
                enchantIntent.putExtra("item_location", equipmentLocation);
                enchantIntent.putExtra("item_id", equipmentId);
                startActivity(enchantIntent);
            }
        });
    }
}
