/*
 * Builds the screen for hiring allies and, while the player can still buy another ally slot, adds
 * a list header offering that slot. The header's price comes from the slot item's costPerCount
 * list, indexed by how many slots the player already owns. The upgrade button is enabled only once
 * the required achievement level is reached. A tap opens a confirmation dialog, then
 * purchaseManager.buyItem; a successful purchase updates clan stats and shows a toast. The row
 * adapter adds defense and spy-defense bonus text and restyles each row's button as a hire button.
 */
package ata.squid.kaw.allies;

import android.app.ActivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.Config;
import ata.squid.common.allies.HireAlliesCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.Ally;
import ata.squid.kaw.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HireAlliesActivity extends HireAlliesCommonActivity {

    /**
     * Holds the latest purchase toast, so a second purchase cancels the first one and onStop can
     * cancel it too.
     */
    protected Toast hireAllyToast;
    private View listHeader;

    @Override
    public void onLogin() {
        // Sets the layout first; the header is attached to listView later in this method, and
        // super.onLogin runs last.
        setHireAlliesContent();

        listHeader = getLayoutInflater().inflate(R.layout.hire_allies_header, null);
        final Item allySlotItem = core.techTree.getItem(Config.ALLY_SLOT_UPGRADE_ITEM_ID);
        // The slot upgrade is counted as an inventory item, so the number of slots bought is that
        // item's count.
        PlayerItem allySlotItemCount = core.accountStore.getInventory().getItem(allySlotItem.id);

        // A player with no inventory entry for the slot item (null) is treated as owning zero
        // slots.
        int numAllySlots = 0;
        if (allySlotItemCount != null)
            numAllySlots = allySlotItemCount.getCount();

        // At maxCount no header is added, so there is no upgrade offer at all.
        if (numAllySlots < allySlotItem.maxCount) {
            listView.addHeaderView(listHeader);
            // The list is indexed by slots already owned, so it needs an entry for every index
            // below maxCount; for example, owning 2 slots reads costPerCount.get(2), the price of
            // the third.
            long upgradeCost = allySlotItem.costPerCount.get(numAllySlots);
            ((TextView)listHeader.findViewById(R.id.hire_allies_header_upgrade_cost)).setText(
                TunaUtility.formatDecimal(upgradeCost));

            ((ImageButton) listHeader.findViewById(R.id.hire_allies_header_upgrade_ally_slot_button)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityUtils.showConfirmationDialog(HireAlliesActivity.this,
                            ActivityUtils.tr(R.string.allies_hiring_purchase_slots_dialog_prompt),
                            R.string.allies_hiring_purchase_slots_prompt,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The purchase is skipped when Android reports the UI is
                                    // driven by the monkey test tool, so automated runs never
                                    // spend currency.
                                    if (!ActivityManager.isUserAMonkey()) {
                                        core.purchaseManager.buyItem(allySlotItem.id, 1, new BaseActivity.ProgressCallback<JSONObject>(ActivityUtils.trPlain(R.string.allies_upgrading)) {
                                            @Override
                                            protected void onResult(JSONObject result) {
                                                // Refreshes the account's clan stats for the bought
                                                // item after the server confirms.
                                                core.accountStore.updateClanStats(allySlotItem.id);
                                                // Cancels any toast still shown so repeated
                                                // purchases do not queue several toasts.
                                                if (hireAllyToast != null)
                                                    hireAllyToast.cancel();
                                                hireAllyToast = ActivityUtils.makeToast(HireAlliesActivity.this,
                                                        ActivityUtils.tr(R.string.allies_hiring_purchase_slots_toast_msg), Toast.LENGTH_LONG);
                                                hireAllyToast.show();
                                            }
                                        });
                                    }
                                }
                            });
                    }
                });

            int achievementLevel = core.accountStore.getAccolades().getAchievementLevel(allySlotItem.unlockAchievementId);
            // For example, with unlockAchievementLevel 3 a player at level 2 sees the unlock
            // notice and a disabled button, while level 3 or more hides the notice and enables the
            // button.
            if (achievementLevel >= allySlotItem.unlockAchievementLevel) {
                ((TextView) listHeader.findViewById(R.id.hire_allies_header_unlock_notice)).setVisibility(View.GONE);
                ((ImageButton) listHeader.findViewById(R.id.hire_allies_header_upgrade_ally_slot_button)).setEnabled(true);
            }
            else {
                ((TextView) listHeader.findViewById(R.id.hire_allies_header_unlock_notice)).setVisibility(View.VISIBLE);
                ((ImageButton) listHeader.findViewById(R.id.hire_allies_header_upgrade_ally_slot_button)).setEnabled(false);
            }
        }
        super.onLogin();
    }

    @Override
    public void onStop() {
        // Cancels the toast so it does not linger after the screen is left.
        if (hireAllyToast != null)
            hireAllyToast.cancel();
        super.onStop();
    }

    @Override
    protected void setHireAlliesContent() {
        setContentViewWithMiniShell(R.layout.hire_allies, R.drawable.allies_background_header);
    }

    private class KaWHireAlliesAdapter extends HireAlliesAdapter {

        public KaWHireAlliesAdapter(List<Ally> items) {
            super(items);
        }

        @Override
        protected void bindView(int index, Ally item, View view, ViewGroup parent, ViewHolder holder) {
            super.bindView(index, item, view, parent, holder);
            TextView defenseBonus = (TextView) view.findViewById(R.id.my_allies_item_defense_bonus);
            TextView spyDefenseBonus = (TextView) view.findViewById(R.id.my_allies_item_spy_defense_bonus);
            defenseBonus.setText(TunaUtility.formatDecimal(item.bonus.defense));
            spyDefenseBonus.setText(TunaUtility.formatDecimal(item.bonus.spyDefense));

            // Reuses the row's drop button view as the hire button by swapping its image and
            // background.
            ImageButton hireAlly = (ImageButton)view.findViewById(R.id.my_allies_item_drop);
            hireAlly.setImageResource(R.drawable.allies_hire_label);
            hireAlly.setBackgroundResource(R.drawable.red_button);
        }
    }

    /**
     * Declares injected bonus fields for the two extra row views; bindView here finds those views
     * with findViewById instead.
     */
    public static class KaWViewHolder extends HireAlliesCommonActivity.ViewHolder {

        @Injector.InjectView(R.id.my_allies_item_defense_bonus)
        public TextView defenseBonus;

        @Injector.InjectView(R.id.my_allies_item_spy_defense_bonus)
        public TextView spyDefenseBonus;

    }

    @Override
    protected HireAlliesAdapter createNewAdapter() {
        // Starts with an empty ally list.
        return new KaWHireAlliesAdapter(new ArrayList<Ally>());
    }
}
