/*
 * Shows the logged-in player's own profile. On login it asks the subclass to build the screen, and
 * onProfileChange stores the latest OwnProfile for that subclass to read. The nested adapters turn
 * inventory data into grid cells through one shared cell builder, itemCell. ItemGridAdapter lists
 * the owned items of one type, and EventItemGridAdapter lists one item per active event together
 * with how many the player owns. Tapping any cell opens the item details dialog.
 */
package ata.squid.common.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.models.hunt_event.HuntEventInfo;
import ata.squid.core.models.player.PlayerAchievement;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.OwnProfile;

/**
 * The player's own profile: the app's subclass sets the layout and fills it from the profile;
 * this base gives it the inventory grids and the achievement icons.
 */
public abstract class ViewOwnProfileCommonActivity extends BaseActivity {
    /**
     * Starts null and is replaced on every onProfileChange call, so subclass code that reads it
     * before the first change sees null.
     */
    protected OwnProfile profile;

    public abstract void setContent();

    protected abstract ItemGridAdapter makeItemGridAdapter(Item.Type type);

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // Login only hands off to the subclass. Nothing here waits for the profile, so setContent
        // must cope with the profile field still being null.
        setContent();
    }

    protected void onProfileChange(OwnProfile profile, Object context) {
        this.profile = profile;
    }

    /**
     * Achievement icons are 40dp, rounded to pixels.
     */
    protected int getAchievementIconSize() {
        // Converts 40dp to pixels with the screen density. At density 2.0 this gives 80px; at 1.5
        // it gives 60px.
        return Math.round(40 * getResources().getDisplayMetrics().density);
    }

    protected View getAchievementIcon(PlayerAchievement a) {
        ImageView icon = new ImageView(this);
        icon.setLayoutParams(new LinearLayout.LayoutParams(getAchievementIconSize(), getAchievementIconSize()));
        // The achievement is looked up by id in the tech tree, and its image for the player's
        // level is loaded into the new view.
        core.mediaStore.fetchAchievementImage(core.techTree.getAchievement(a.id), a.level, true, icon);
        return icon;
    }

    /**
     * Both adapters build their cells here. A recycled convertView is reused and a new cell is
     * inflated only when there is none. A count of 0 or less leaves the label empty, and 3 shows
     * as "x3".
     */
    private View itemCell(View convertView, ViewGroup parent, final int itemId, long count) {
        if (convertView == null)
            convertView = getLayoutInflater().inflate(R.layout.item_select_item, parent, false);
        core.mediaStore.fetchItemImage(itemId, true, (ImageView) convertView.findViewById(R.id.item_select_item_img));
        ((TextView) convertView.findViewById(R.id.item_select_item_count)).setText(count > 0 ? "x" + count : "");
        // The listener is set again on every bind because a recycled cell would otherwise still
        // open the item it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemDetailsCommonDialog.showItemDetails(itemId, false, false, getSupportFragmentManager());
            }
        });
        return convertView;
    }

    /**
     * The player's items of one type, as the inventory holds them.
     */
    public class ItemGridAdapter extends BaseAdapter {
        private final List<PlayerItem> items;

        public ItemGridAdapter(Item.Type type) {
            // Copies the inventory's items of this type into a new list. Filtering removes from
            // this copy only, and later inventory changes do not reach the adapter.
            items = new ArrayList<PlayerItem>(core.accountStore.getInventory().getItems(type).values());
        }

        public void filterToSortTypes(Item.SortType... sortTypes) {
            List<Item.SortType> keep = Arrays.asList(sortTypes);
            // Walks from the end so that removing an entry does not shift the entries still to be
            // checked.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (!keep.contains(core.techTree.getItem(items.get(i).id).getSortType()))
                    items.remove(i);
            }
            // Redraws the grid after the filter, because the row count may have dropped.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public PlayerItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id doubles as the row id.
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlayerItem item = getItem(position);
            return itemCell(convertView, parent, item.id, item.getCount());
        }
    }

    /**
     * The items of the active events.
     */
    public class EventItemGridAdapter extends BaseAdapter {
        private final List<Item> items = new ArrayList<Item>();

        public EventItemGridAdapter(List<HuntEventInfo> events) {
            for (HuntEventInfo event : events) {
                // Events without an item add no cell, so the grid can be shorter than the event
                // list.
                if (event.itemId != null)
                    items.add(core.techTree.getItem(event.itemId));
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Ownership is read from the inventory each time the cell binds. An item the player
            // doesn't own gets a count of 0, which leaves the label empty.
            PlayerItem owned = core.accountStore.getInventory().getItem(getItem(position).id);
            return itemCell(convertView, parent, getItem(position).id, owned == null ? 0 : owned.getCount());
        }
    }
}
