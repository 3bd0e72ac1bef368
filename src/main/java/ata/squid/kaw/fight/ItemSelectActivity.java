/*
 * Item picker for a fight action that shows each item's tech-tree name and displays the selection
 * count and bonus. Before continuing, it asks for confirmation when any selected item has a points
 * cost.
 */
package ata.squid.kaw.fight;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.fight.ItemSelectCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.kaw.R;

import java.util.List;

public class ItemSelectActivity extends ItemSelectCommonActivity {

    @Injector.InjectView(R.id.item_select_count)
    protected TextView selectCountTextView;

    @Injector.InjectView(R.id.item_select_bonus)
    protected TextView bonusTextView;

    @Override
    protected ItemSelectCommonActivity.ItemSelectAdapter createItemSelectAdapter(List<PlayerItem> itemList) {
        // The adapter is built over the userItems field, whose indices line up with the selected
        // array that handleContinue walks.
        return new ItemSelectKaWAdapter(userItems);
    }
    
    /** Custom adapter that shows KaW item names. */
    private class ItemSelectKaWAdapter extends ItemSelectAdapter {

        public ItemSelectKaWAdapter(List<PlayerItem> itemList) {
            super(itemList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            PlayerItem playerItem = getItem(position);
            
            // KaW item names
            TextView itemName = (TextView) row.findViewById(R.id.item_select_item_name);
            itemName.setText(core.techTree.getItem(playerItem.id).name);

            return row;
        }
    }

    @Override
    public void handleContinue(View v) {
        // Check to make sure we are not selecting a biscuit item.
        int biscuitId = 0;
        int maxBiscuits = 0;
        // Finds the selected item with the highest pointsCost; the strict > keeps the first one on
        // ties. For example, costs 0, 5 and 2 give maxBiscuits 5 and that item's id.
        for (int i = 0; i < selected.length; i++) {
            if (!selected[i]) {
                continue;
            }

            int itemId = userItems.get(i).id;
            int pointsCost = core.techTree.getItem(itemId).pointsCost;

            if (pointsCost > maxBiscuits) {
                maxBiscuits = pointsCost;
                biscuitId = itemId;
            }
        }
        
        // Any positive cost opens a dialog naming the costliest item. When every selected cost is
        // 0, the shared handleContinue runs instead.
        if (maxBiscuits > 0) {
            ActivityUtils.showConfirmationDialog(this, String.format("You have selected %s. Are you sure?",
                    core.techTree.getItem(biscuitId).name), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On confirmation, the selected item ids are collected in list order into an
                    // array sized numSelected, then returned with RESULT_OK before the activity
                    // closes.
                    int[] selectedItems = new int[numSelected];
                    int index = 0;

                    for (int i = 0; i < selected.length; i++) {
                        if (selected[i]) {
                            selectedItems[index] = userItems.get(i).id;
                            index++;
                        }
                    }
                    
                    setResult(RESULT_OK, generateResult(selectedItems));
                    finish();
                }
            });
        } else {
            super.handleContinue(v);
        }
    }

    /** Override the item selection meta labels to handle biscuit scouting. */
    @Override
    protected void setMetaLabels() {
        selectCountTextView.setText("" + numSelected);

        // color holds a resource id that is resolved at the end. It stays white unless the bonus
        // is positive.
        int color = R.color.white;
        String text;
        // currentAction 4 shows N/A whatever the bonus is. Otherwise, a positive bonus shows as a
        // green "+" with the formatted value, and anything else shows as "0".
        if (currentAction == 4) {
            text = "N/A";
        } else {
            if (bonus > 0) {
                color = R.color.green;
                text = "+" + TunaUtility.formatDecimal(bonus);
            } else {
                text = "0";
            }
        }

        bonusTextView.setText(text);
        bonusTextView.setTextColor(getResources().getColor(color));
    }
}
