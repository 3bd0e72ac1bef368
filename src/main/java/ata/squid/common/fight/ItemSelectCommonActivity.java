/*
 * Lets the player choose inventory items for an attack or spy action and returns their ids.
 * onLogin fills userItems for the action named in the intent, and a grid adapter draws them.
 * selectItem is the one place that changes selection, and it keeps the selected array, numSelected
 * and bonus in step before calling the setMetaLabels hook. handleContinue packs the selected ids
 * into the intent built by generateResult and finishes. Subclasses can override the adapter
 * factory, the result intent and the label hook.
 */
package ata.squid.common.fight;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemSelectCommonActivity extends BaseActivity {

    /**
     * Items shown in the grid, in the same order as the selected flags and the adapter positions.
     */
    protected List<PlayerItem> userItems;
    /**
     * Selection flag per userItems index; after setupUserItems its length equals userItems.size().
     */
    protected boolean[] selected;
    protected ItemSelectAdapter adapter;
    protected int currentAction;
    /**
     * Sum of the tech-tree values of the selected items, using spyAttack when useSpyStats is true
     * and attack otherwise.
     */
    protected long bonus = 0;
    /**
     * Count of true entries in selected; handleContinue sizes its id array from it.
     */
    protected int numSelected = 0;

    @Injector.InjectView(R.id.item_select_grid)
    protected GridView grid;

    protected ItemSelectAdapter createItemSelectAdapter(List<PlayerItem> items){
        return new ItemSelectAdapter(userItems);
    }

    /**
     * The result carries the target user id (0 if absent), the action code and the selected item
     * ids.
     */
    protected Intent generateResult(int[] selectedInts){
        Intent intent = ActivityUtils.appIntent(BattleListCommonActivity.class);
        intent.putExtra("user_id", getIntent().getIntExtra("user_id", 0));
        intent.putExtra("action_id", currentAction);
        intent.putExtra("item_ids", selectedInts);
        return intent;
    }

    public void handleContinue(View v) {
        // Copies ids in grid order, and j advances only on selected entries, so numSelected must
        // equal the count of true flags, which selectItem keeps. Example: flags [true, false,
        // true] give two ids, those of items 0 and 2.
        int[] selectedInts = new int[numSelected];
        for (int i = 0, j = 0; i < selected.length; i++) {
            if (selected[i]) {
                selectedInts[j++] = userItems.get(i).id;
            }
        }

        Intent result = generateResult(selectedInts);
        setResult(RESULT_OK, result);
        finish();
    }

    public void handleSelectAll(View v) {
        // If every item is already selected, the loop below clears them all, otherwise it selects
        // all; with no items the flag stays true and nothing changes.
        boolean allSelected = true;
        for (boolean b : selected) {
            if (!b) {
                allSelected = false;
                break;
            }
        }

        for (int i = 0; i < selected.length; i++) {
            selectItem(grid.getChildAt(i), i, !allSelected);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.alternate_menu, menu);
        return true;
    }

    @Override
    protected void onLogin() {
        setContentViewWithActionBarShell(R.layout.item_select);
        setTitle(R.string.item_selection_title);

        // A missing action code defaults to ATTACK. ATTACK shows only attack items, any other
        // action shows only spy attack items, and defense items are never shown.
        currentAction = getIntent().getIntExtra("action_id", FightDelegate.ATTACK);
        boolean attack = currentAction == FightDelegate.ATTACK;

        setupUserItems(attack, !attack, false);
    }

    protected void selectItem(View view, int position, boolean select) {
        // The background is refreshed even when the state is unchanged, so getView can call this
        // to style a recycled view; with a null view only the state is updated.
        if (view != null) {
            if (select) {
                view.findViewById(R.id.item_select_item_container).setBackgroundResource(R.color.selected_item_background);
            } else {
                view.findViewById(R.id.item_select_item_container).setBackgroundDrawable(null);
            }
        }
        // Returning here before counting keeps numSelected and bonus from changing twice for the
        // same item, as happens when getView re-applies the current state.
        if (selected[position] == select) return;

        selected[position] = select;
        if (selected[position]) {
            numSelected++;
            if (useSpyStats()) {
                // Bonus example: selecting items worth 5 and 3 gives 8, and deselecting the first
                // brings it back to 3.
                bonus += core.techTree.getItem(adapter.getItem(position).id).spyAttack;
            } else {
                bonus += core.techTree.getItem(adapter.getItem(position).id).attack;
            }
        } else {
            numSelected--;
            if (useSpyStats()) {
                bonus -= core.techTree.getItem(adapter.getItem(position).id).spyAttack;
            } else {
                bonus -= core.techTree.getItem(adapter.getItem(position).id).attack;
            }
        }

        setMetaLabels();
    }

    protected void setupUserItems(boolean attackItems, boolean spyAttackItems, boolean defenseItems) {
        // Rebuilds the list on each call and resets the selection state to its size before
        // attaching the adapter that reads them.
        userItems = new ArrayList<PlayerItem>();
        Inventory inventory = core.accountStore.getInventory();
        if (attackItems) userItems.addAll(inventory.getItems(Item.Type.ATTACK).values());
        if (spyAttackItems) userItems.addAll(inventory.getItems(Item.Type.SPY_ATTACK).values());
        if (defenseItems) {
            userItems.addAll(inventory.getItems(Item.Type.DEFENSE).values());
            // The defense flag pulls in both DEFENSE and SPY_DEFENSE items.
            userItems.addAll(inventory.getItems(Item.Type.SPY_DEFENSE).values());
        }

        selected = new boolean[userItems.size()];

        numSelected = 0;
        bonus = 0L;

        grid.setAdapter(adapter = createItemSelectAdapter(userItems));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicking toggles the item at that position.
                selectItem(view, position, !selected[position]);
            }
        });

        setMetaLabels();
    }

    /**
     * Every action other than ATTACK is scored with spyAttack values.
     */
    protected boolean useSpyStats(){
        return currentAction != FightDelegate.ATTACK;
    }
    /**
     * Hook called after setup and after each selection change; it is empty here.
     */
    protected void setMetaLabels(){}

    public class ItemSelectAdapter extends BaseAdapter {
        private final List<PlayerItem> userItems;

        public ItemSelectAdapter(List<PlayerItem> userItems) {
            this.userItems = userItems;
        }

        public int getCount() {
            return userItems.size();
        }

        public PlayerItem getItem(int position) {
            return userItems.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View view, ViewGroup parent) {
            if (view == null)
                view = getLayoutInflater().inflate(R.layout.item_select_item, parent, false);
            // Applies the stored selection to the view, which may be a recycled one still showing
            // another item's state.
            selectItem(view, position, selected[position]);

            PlayerItem item = getItem(position);
            core.mediaStore.fetchItemImage(item.id, false, (ImageView) view.findViewById(R.id.item_select_item_img));
            ((TextView) view.findViewById(R.id.item_select_item_count)).setText(TunaUtility.formatDecimal(item.getCount()));
            return view;
        }
    }
}
