/*
 * Shows the player's transmutable inventory as a grid after login, with one cell per owned copy,
 * and opens TransmuteActivity for the tapped item. onLogin sets the layout and expands inventory
 * counts into a flat list. It writes the total into the count label, then attaches the adapter and
 * a grid layout manager sized from a dimension resource. For each cell, the adapter looks the
 * entry up in the tech tree to choose the level text and styling, and asks the media store to load
 * the item image.
 */
package ata.squid.kaw.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.GridAutofitLayoutManager;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.List;

public class TransmuteItemSelectActivity extends BaseActivity {

    @Injector.InjectView(R.id.transmutable_items)
    private RecyclerView transmutableItemsView;

    @Injector.InjectView(R.id.transmute_item_count_text)
    private MagicTextView transmuteCountText;

    /**
     * Each transmutable entry is added once per copy owned. An item owned three times becomes
     * three references to the same PlayerItem, and a count of 0 adds nothing, so the list size is
     * the total number of copies rather than distinct items.
     */
    private List<PlayerItem> getAllTransmutableItems() {
        ArrayList<PlayerItem> list = new ArrayList<>();
        for (PlayerItem playerItem : core.accountStore.getInventory().getTransmutableItems()) {
            for (int i = 0; i < playerItem.getInventoryCount(); i++) {
                list.add(playerItem);
            }
        }
        return list;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This uses the same animation pair as onCreate, applied after super so that leaving
        // slides out to the right.
        overridePendingTransition(R.anim.transition_in_from_right, R.anim.transition_out_to_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied at creation so the activity slides in from the right.
        overridePendingTransition(R.anim.transition_in_from_right, R.anim.transition_out_to_right);
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        // The layout is set first because the following lines use views from it.
        setContentViewWithBareActionBarShell(R.layout.transmute_item_select);

        List<PlayerItem> items = getAllTransmutableItems();
        // For example, two items owned 2 and 1 times give "TRANSMUTABLE ITEMS: 3".
        transmuteCountText.setText(String.format("TRANSMUTABLE ITEMS: %d", items.size()));

        transmutableItemsView.setAdapter(new TransmuteItemsAdapter(this, items));
        // The cell width is read in pixels and passed to the grid layout manager as the per-cell
        // width.
        int cellWidth = getResources().getDimensionPixelSize(R.dimen.transmute_item_cell_width);
        transmutableItemsView.setLayoutManager(new GridAutofitLayoutManager(this, cellWidth));
    }

    /**
     * Binds the flat copy list, so duplicate entries produce identical cells.
     */
    public class TransmuteItemsAdapter extends RecyclerView.Adapter<TransmuteItemsAdapter.TransmuteItemViewHolder> {

        private Context mContext;
        private List<PlayerItem> items;

        public TransmuteItemsAdapter(Context ctx, List<PlayerItem> items) {
            this.items = items;
            this.mContext = ctx;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(TransmuteItemViewHolder holder, int position) {
            PlayerItem playerItem = items.get(position);
            Item item = core.techTree.getItem(playerItem.id);

            holder.itemLevelTV.setText("LEVEL " + String.valueOf(item.level));
            // The text is set even when level is null, but the container is hidden for a null or
            // non-positive level. INVISIBLE still takes up layout space, so the cells stay
            // aligned.
            holder.levelContainer.setVisibility(item.level != null && item.level > 0 ? View.VISIBLE : View.INVISIBLE);

            // An item with a level but no upgrade map gets the max-level styling. The else branch
            // resets both backgrounds because recycled holders may still carry max styling from an
            // earlier binding.
            if (item.level != null && item.upgradeMap == null) {
                holder.itemLevelTV.setBackgroundResource(R.drawable.bg_item_level_max);
                holder.itemBg.setBackgroundResource(R.drawable.showcase_item_background_max);
                holder.itemLevelTV.setTextColor(ContextCompat.getColor(TransmuteItemSelectActivity.this, R.color.showcase_item_max_level_color));
            }
            else {
                holder.itemLevelTV.setBackgroundResource(R.drawable.bg_item_level);
                holder.itemBg.setBackgroundResource(R.drawable.showcase_item_background);
            }

            core.mediaStore.fetchItemImage(item.id, true, holder.itemImg);

            // A new listener is set on every bind, so a recycled cell always opens the item it
            // currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = ActivityUtils.appIntent(TransmuteActivity.class);
                    // TransmuteActivity receives the tech tree item id under "item_id".
                    i.putExtra("item_id", item.id);
                    startActivity(i);
                }
            });
        }

        @Override
        public TransmuteItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.showcase_item, parent, false);
            TransmuteItemViewHolder vh = new TransmuteItemViewHolder(v);
            return vh;
        }

        public class TransmuteItemViewHolder extends RecyclerView.ViewHolder {
            public MagicTextView itemLevelTV;
            public ImageView itemImg;
            public ImageView itemBg;
            public FrameLayout levelContainer;

            public TransmuteItemViewHolder(View itemView) {
                super(itemView);

                itemLevelTV = (MagicTextView) itemView.findViewById(R.id.showcase_item_level_text);
                itemBg = (ImageView) itemView.findViewById(R.id.item_select_item_img);
                itemImg = (ImageView) itemView.findViewById(R.id.showcase_item_image_view);
                levelContainer = (FrameLayout) itemView.findViewById(R.id.showcase_item_level_container);

                // The owned-count label from the shared cell layout is shrunk and hidden, since
                // each copy already has its own cell.
                TextView numOwnedTV = (TextView) itemView.findViewById(R.id.showcase_item_number_owned);
                numOwnedTV.setTextSize(5);
                numOwnedTV.setVisibility(View.INVISIBLE);
            }
        }
    }
}
