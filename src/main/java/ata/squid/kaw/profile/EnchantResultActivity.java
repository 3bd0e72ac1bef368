/*
 * Shows the outcome of an enchantment by reading a result code, an optional description and the
 * original and result item ids from the launching intent's extras, looking the items up in the
 * tech tree, and filling the injected views. The result code drives two separate decisions:
 * whether the result image and arrow stay visible, and whether the success or failure badge is
 * drawn. The result item's level and stat gains are filled in only when a result equipment id was
 * passed, and each gain is colored by its sign. All of this happens in onLogin after the layout is
 * set, and closeActivity just finishes the activity.
 */
package ata.squid.kaw.profile;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;
import ata.squid.kaw.widget.EquipmentImageView;

public class EnchantResultActivity extends BaseActivity {
    /**
     * Codes compared against the "result" extra; only SUCCESS and FAILURE_ALTERNATIVE_OUTPUT are
     * tested below, so FAILURE_NO_CHANGE, NO_OUTPUT and any unknown value all take the same
     * no-change path.
     */
    static final int ENCHANTMENT_RESULT_SUCCESS = 0;
    static final int ENCHANTMENT_RESULT_FAILURE_NO_CHANGE = 1;
    static final int ENCHANTMENT_RESULT_FAILURE_ALTERNATIVE_OUTPUT = 2;
    static final int ENCHANTMENT_RESULT_NO_OUTPUT = 3;

    @Injector.InjectView(R.id.enchant_result_original_image)
    public EquipmentImageView originalItemImage;

    @Injector.InjectView(R.id.enchant_result_result_image)
    public EquipmentImageView resultItemImage;

    @Injector.InjectView(R.id.enchant_result_arrow)
    public ImageView arrowImage;

    @Injector.InjectView(R.id.enchant_result_description)
    public TextView description;

    @Injector.InjectView(R.id.enchant_result_level_stats)
    public TextView enchantLevelStats;

    @Injector.InjectView(R.id.enchant_result_attack_gain)
    public TextView attackGain;

    @Injector.InjectView(R.id.enchant_result_defense_gain)
    public TextView defenseGain;

    @Injector.InjectView(R.id.enchant_result_spy_attack_gain)
    public TextView spyAttackGain;

    @Injector.InjectView(R.id.enchant_result_spy_defense_gain)
    public TextView spyDefenseGain;

    @Injector.InjectView(R.id.enchant_result_plunder_pve_gain)
    public TextView plunderPveGain;

    @Injector.InjectView(R.id.enchant_result_plunder_pvp_gain)
    public TextView plunderPvpGain;

    @Injector.InjectView(R.id.enchant_result_success_image)
    public ImageView successImage;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentView(R.layout.enchantment_result);

        Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 when the key is absent, and 0 equals ENCHANTMENT_RESULT_SUCCESS,
        // so a missing code is displayed as a success.
        int resutlCode = extras.getInt("result");
        String descriptionText = extras.getString("description");
        int originalEquipmentId = extras.getInt("original_equipment_id");
        // A missing or null extra leaves this value null, so the result item steps below are
        // skipped.
        Integer resultEquipmentId = (Integer) extras.get("result_equipment_id");

        // Set the original item.
        Item item = core.techTree.getItem(originalEquipmentId);
        // The original item always gets an image; its id comes from getInt, so a missing extra
        // looks up item 0.
        originalItemImage.setEquipment(originalEquipmentId, false, item.level, true);
        // Set the result item.
        if (resultEquipmentId != null) {
            item = core.techTree.getItem(resultEquipmentId);
            resultItemImage.setEquipment(resultEquipmentId, false, item.level, true);
        }
        // Set the description.
        if (descriptionText != null) {
            description.setText(descriptionText);
        } else {
            // Fallback text used when the caller passes no "description" extra.
            description.setText("Enchantment finished");
        }
        // The result item is shown on success or alternative output; only success counts as succeeded
        boolean isItemChanged = false;
        boolean isEnchantSucceeded = false;
        // Example: code 2 sets only isItemChanged, so the result item and arrow stay visible but
        // the failure badge is drawn; code 0 sets both flags.
        if (resutlCode == ENCHANTMENT_RESULT_SUCCESS) {
            isItemChanged = true;
            isEnchantSucceeded = true;
        } else if (resutlCode == ENCHANTMENT_RESULT_FAILURE_ALTERNATIVE_OUTPUT) {
            isItemChanged = true;
        }
        // Set the arrow and image
        if (isItemChanged == false) {
            resultItemImage.setVisibility(View.GONE);
            arrowImage.setVisibility(View.GONE);
        }
        // Set the result image
        if (isEnchantSucceeded == false) {
            // The badge depends only on isEnchantSucceeded, so alternative output still counts as
            // a failure here.
            successImage.setBackgroundResource(R.drawable.enchantment_failed);
        } else {
            successImage.setBackgroundResource(R.drawable.enchantment_success);
        }
        // Set the stats information
        if (resultEquipmentId != null) {
            // Stats come from the result item, never from the original one, so they show the
            // result item's own values.
            item = core.techTree.getItem(resultEquipmentId); // reset the object
            // The level line shows the result item's tech-tree level.
            enchantLevelStats.setText(ActivityUtils.tr(R.string.enchant_result_level_stats, item.level));

            double attackValue = item.attack;
            double defenseValue = item.defense;
            double spyAttackValue = item.spyAttack;
            double spyDefenseValue = item.spyDefense;
            double pveValue = item.pvePlunder;
            double pvpValue = item.pvpPlunder;

            // Flat values are cast to long before formatting, which truncates toward zero: 12.7
            // shows as 12 and -3.9 as -3.
            if (!item.isPercentage) {
                attackGain.setText(ActivityUtils.tr(R.string.equipment_value_positive, TunaUtility.formatDecimal((long)attackValue)));
                defenseGain.setText(ActivityUtils.tr(R.string.equipment_value_positive, TunaUtility.formatDecimal((long)defenseValue)));
                spyAttackGain.setText(ActivityUtils.tr(R.string.equipment_value_positive, TunaUtility.formatDecimal((long)spyAttackValue)));
                spyDefenseGain.setText(ActivityUtils.tr(R.string.equipment_value_positive, TunaUtility.formatDecimal((long)spyDefenseValue)));
            } else {
                // Percentage values keep their fraction; the number is first wrapped by the
                // positive-value template, and that text is then wrapped by the percentage
                // template.
                attackGain.setText(ActivityUtils.tr(R.string.equipment_value_percentage,
                        ActivityUtils.tr(R.string.equipment_value_positive, TunaUtility.formatFloatDecimal(attackValue))));
                defenseGain.setText(ActivityUtils.tr(R.string.equipment_value_percentage,
                        ActivityUtils.tr(R.string.equipment_value_positive, TunaUtility.formatFloatDecimal(defenseValue))));
                spyAttackGain.setText(ActivityUtils.tr(R.string.equipment_value_percentage,
                        ActivityUtils.tr(R.string.equipment_value_positive, TunaUtility.formatFloatDecimal(spyAttackValue))));
                spyDefenseGain.setText(ActivityUtils.tr(R.string.equipment_value_percentage,
                        ActivityUtils.tr(R.string.equipment_value_positive, TunaUtility.formatFloatDecimal(spyDefenseValue))));
            }
            // Plunder values are always formatted as percentages, whatever isPercentage says.
            plunderPveGain.setText(ActivityUtils.tr(R.string.equipment_value_percentage,
                    ActivityUtils.tr(R.string.equipment_value_positive, TunaUtility.formatFloatDecimal(pveValue))));
            plunderPvpGain.setText(ActivityUtils.tr(R.string.equipment_value_percentage,
                    ActivityUtils.tr(R.string.equipment_value_positive, TunaUtility.formatFloatDecimal(pvpValue))));
            // Update the color of the values
            if (attackValue > 0.0) {
                attackGain.setTextColor(Color.GREEN);
            } else if (attackValue < 0.0) {
                attackGain.setTextColor(Color.RED);
            }
            if (defenseValue > 0.0) {
                defenseGain.setTextColor(Color.GREEN);
            } else if (defenseValue < 0.0) {
                defenseGain.setTextColor(Color.RED);
            }
            if (spyAttackValue > 0.0) {
                spyAttackGain.setTextColor(Color.GREEN);
            } else if (spyAttackValue < 0.0) {
                spyAttackGain.setTextColor(Color.RED);
            }
            if (spyDefenseValue > 0.0) {
                spyDefenseGain.setTextColor(Color.GREEN);
            } else if (spyDefenseValue < 0.0) {
                spyDefenseGain.setTextColor(Color.RED);
            }
            if (pveValue > 0.0) {
                plunderPveGain.setTextColor(Color.GREEN);
            } else if (pveValue < 0.0) {
                plunderPveGain.setTextColor(Color.RED);
            }
            if (pvpValue > 0.0) {
                plunderPvpGain.setTextColor(Color.GREEN);
            } else if (pvpValue < 0.0) {
                plunderPvpGain.setTextColor(Color.RED);
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it only finishes this activity.
     */
    public void closeActivity(View v) {
        finish();
    }
}
