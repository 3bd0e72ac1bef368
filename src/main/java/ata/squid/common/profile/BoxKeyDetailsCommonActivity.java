/*
 * Backs the details screen of a box or key item. On its first call, reloadData finds the grid. It
 * then works out how many of the item to show and how many reward or box cells are needed, and
 * hands both to the subclass through setBoxKeyAdapter. The subclass builds a BoxKeyAdapter, which
 * gathers the possible rewards, per-rarity tallies and owned counts of openable boxes. The count
 * comes from the inventory for the player's own item; otherwise it comes from the other profile's
 * showcase or the item_count extra. openBox asks the server to open one box, starts the result
 * screen and reloads the counts.
 */
package ata.squid.common.profile;

import android.content.Intent;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ata.common.ActivityUtils;
import ata.core.activity.ObserverActivity;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.CollectionPack;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.Profile;
import org.json.JSONObject;

/**
 * A box or key item (extra item_id, and user_id when it is another player's): a box lists its
 * possible rewards by rarity and can be opened, a key lists the boxes it opens.
 */
public abstract class BoxKeyDetailsCommonActivity extends BaseActivity {
    /**
     * Id of the box or key shown. reloadData and the adapter both look it up in core.techTree, so
     * it must be known there.
     */
    protected int itemId;
    protected Integer userId;
    /**
     * Chooses the count source in reloadData: the inventory when true, the showcase or the intent
     * extra when false.
     */
    protected boolean isOwnItem;
    /**
     * Null until the other player's profile arrives. After that it maps item id to count for every
     * showcased item.
     */
    protected Map<Integer, Integer> showcaseItemCounts;
    protected Profile profile;
    protected RecyclerView boxKeyRecyclerView;
    protected View openBoxButton;

    public enum ButtonColor { BLUE, RED, NO_COLOR }

    /**
     * Takes the other player's item counts from the showcase of their profile.
     */
    protected ObserverActivity.Observes<Profile> profileChanged = new BaseObserves<Profile>() {
        @Override
        public void onUpdate(Profile result, Object data) {
            // A profile without a showcase leaves any earlier counts, and the grid, as they were.
            if (result == null || result.showcase == null) return;
            // Replaced whole rather than cleared, so items dropped from the showcase lose their
            // old counts.
            showcaseItemCounts = new HashMap<Integer, Integer>();
            for (PlayerItem pi : result.showcase)
                showcaseItemCounts.put(pi.id, pi.getCount());
            reloadData();
        }
    };

    /**
     * count is how many of the item to display. itemRows is the number of four-wide grid rows the
     * reward or box cells fill.
     */
    public abstract void setBoxKeyAdapter(int count, int itemRows);

    protected void reloadData() {
        // The views are looked up only on the first call, so reloadData must not run before the
        // content view holding box_key_recycler_view is set.
        if (boxKeyRecyclerView == null) {
            boxKeyRecyclerView = (RecyclerView) findViewById(R.id.box_key_recycler_view);
            boxKeyRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
            openBoxButton = findViewById(R.id.open_box_button);
        }
        int count;
        if (isOwnItem) {
            PlayerItem playerItem = core.accountStore.getInventory().getItem(itemId);
            count = playerItem != null ? playerItem.getCount() : 0;
        } else {
            // The showcase count wins when the showcase lists the item. Otherwise the item_count
            // extra is used, and 0 when that extra is absent.
            count = showcaseItemCounts != null && showcaseItemCounts.containsKey(itemId) ? showcaseItemCounts.get(itemId) : getIntent().getIntExtra("item_count", 0);
        }
        Item item = core.techTree.getItem(itemId);
        // A box needs one cell per possible reward, a key one cell per box it opens, and any other
        // item none.
        int cells = item.isBox() ? core.techTree.getCollectionPack(item.collectionPackId).getPossibleRewards().size() : item.isKey() ? item.boxIds.size() : 0;
        // Rounds up to whole rows of four: 9 cells give (9 + 3) / 4 = 3 rows, 8 cells give 2 rows,
        // and 0 cells give 0 rows.
        setBoxKeyAdapter(count, (cells + 3) / 4);
    }

    protected void showItemDialog(Item item) {
        ItemDetailsCommonDialog.showItemDetails(item.id, false, false, getSupportFragmentManager());
    }

    /**
     * Opens one box of this kind on the server and shows what it gave on the box screen.
     */
    protected void openBox(final Item item) {
        // Sends the current server time with the request. The progress callback is labelled with
        // the box_open_box string while it waits.
        core.purchaseManager.openCollectionBox(item.id, core.getCurrentServerTime(), new ProgressCallback<JSONObject>(getString(R.string.box_open_box)) {
            @Override
            protected void onResult(JSONObject result) {
                Intent intent = ActivityUtils.appIntent(BoxOpenCommonActivity.class);
                intent.putExtra("box_id", item.id);
                // The rewards travel as JSON array text; RewardRarity reads each entry as
                // [item_id, count, rarity].
                intent.putExtra("reward_items", result.optJSONArray("reward_items").toString());
                startActivity(intent);
                // Reloads after starting the result screen, so this grid reflects the new
                // inventory when the user returns.
                reloadData();
            }
        });
    }

    /**
     * Computes all its data once in the constructor, so fresh counts need a new adapter built
     * through setBoxKeyAdapter.
     */
    public abstract class BoxKeyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected final Item item;
        protected final int itemCount;
        protected final boolean isOwnItem;
        protected final int itemRows;
        protected final List<CollectionPack.CollectionReward> possibleRewards;
        /**
         * For a key: each box it opens, paired with how many of that box the current player's
         * inventory holds (0 when none).
         */
        protected final List<Pair<Item, Integer>> boxes = new ArrayList<Pair<Item, Integer>>();
        /**
         * Number of possible rewards per rarity. A rarity with no rewards has no entry.
         */
        protected final EnumMap<CollectionPack.Rarity, Integer> rarityCounts = new EnumMap<CollectionPack.Rarity, Integer>(CollectionPack.Rarity.class);

        protected BoxKeyAdapter(int itemId, int count, boolean isOwnItem, int itemRows) {
            item = core.techTree.getItem(itemId);
            itemCount = count;
            this.isOwnItem = isOwnItem;
            this.itemRows = itemRows;
            // A key or a plain item gets an empty list. The rarity tallies then stay empty and
            // hasRewards below is false.
            possibleRewards = item.isBox() ? core.techTree.getCollectionPack(item.collectionPackId).getPossibleRewards() : new ArrayList<CollectionPack.CollectionReward>();
            for (CollectionPack.CollectionReward reward : possibleRewards) {
                Integer n = rarityCounts.get(reward.rarity);
                // Tallies rewards by rarity: rewards of rarities A, A, B give {A: 2, B: 1}.
                rarityCounts.put(reward.rarity, n == null ? 1 : n + 1);
            }
            if (item.isKey()) {
                for (int boxId : item.boxIds) {
                    PlayerItem owned = core.accountStore.getInventory().getItem(boxId);
                    boxes.add(new Pair<Item, Integer>(core.techTree.getItem(boxId), owned != null ? owned.getCount() : 0));
                }
            }
            // Called last, so every field above is filled. It still runs during the abstract
            // class's constructor, before any field initialisers of the subclass.
            setupOpenBoxButton(itemId, isOwnItem, !possibleRewards.isEmpty());
        }

        public boolean shouldShowRarityCounts() {
            // A box whose pack lists no rewards skips the rarity summary.
            return item.isBox() && !rarityCounts.isEmpty();
        }

        protected abstract void setButtonColor(ButtonColor color);

        protected abstract void setupOpenBoxButton(int itemId, boolean isOwnItem, boolean hasRewards);
    }

    public abstract class BoxKeySpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        protected Boolean shouldShowRarityCounts;

        public BoxKeySpanSizeLookup(Boolean shouldShowRarityCounts) {
            this.shouldShowRarityCounts = shouldShowRarityCounts;
        }
    }

    public class BoxKeyInfoViewHolder extends RecyclerView.ViewHolder {
        protected final ImageView itemImage;
        protected final TextView itemName, itemDesc, ownCount, maxCount;

        public BoxKeyInfoViewHolder(View itemView) {
            super(itemView);
            // The item view must be a LinearLayout. The image, name and description are inserted
            // at indices 0 to 2, ahead of any children it already has. The two counts are appended
            // at the end.
            LinearLayout root = (LinearLayout) itemView;
            itemImage = new ImageView(BoxKeyDetailsCommonActivity.this);
            itemName = new TextView(BoxKeyDetailsCommonActivity.this);
            itemDesc = new TextView(BoxKeyDetailsCommonActivity.this);
            ownCount = new TextView(BoxKeyDetailsCommonActivity.this);
            ownCount.setBackgroundColor(Color.BLACK); // the owned count's gold needs a dark ground
            maxCount = new TextView(BoxKeyDetailsCommonActivity.this);
            root.addView(itemImage, 0);
            root.addView(itemName, 1);
            root.addView(itemDesc, 2);
            root.addView(ownCount);
            root.addView(maxCount);
        }
    }

    public class BoxKeyRarityCell {
        public final ImageView rarityImage;
        public final TextView rarityText;

        BoxKeyRarityCell(LinearLayout row) {
            rarityImage = new ImageView(BoxKeyDetailsCommonActivity.this);
            rarityText = new TextView(BoxKeyDetailsCommonActivity.this);
            row.addView(rarityImage);
            row.addView(rarityText);
        }
    }

    public abstract class BoxKeyRarityViewHolder extends RecyclerView.ViewHolder {
        /**
         * One image-and-text cell per rarity, keyed by rarity so the subclass can fill each row.
         */
        protected final Map<CollectionPack.Rarity, BoxKeyRarityCell> rarityViews = new EnumMap<CollectionPack.Rarity, BoxKeyRarityCell>(CollectionPack.Rarity.class);
        private final Map<CollectionPack.Rarity, TextView> countViews = new EnumMap<CollectionPack.Rarity, TextView>(CollectionPack.Rarity.class);

        public BoxKeyRarityViewHolder(View itemView) {
            super(itemView);
            // Adds one row per Rarity value, in enum order. Each row holds the cell's image and
            // text, followed by a count. itemView must be a LinearLayout.
            for (CollectionPack.Rarity rarity : CollectionPack.Rarity.values()) {
                LinearLayout row = new LinearLayout(BoxKeyDetailsCommonActivity.this);
                rarityViews.put(rarity, new BoxKeyRarityCell(row));
                TextView count = new TextView(BoxKeyDetailsCommonActivity.this);
                row.addView(count);
                countViews.put(rarity, count);
                ((LinearLayout) itemView).addView(row);
            }
        }

        protected abstract int getColorForRarity(CollectionPack.Rarity rarity);

        /**
         * Every rarity row is always filled, with 0 for rarities missing from the map: {A: 3}
         * shows x3 for A and x0 for the rest.
         */
        public void populate(Map<CollectionPack.Rarity, Integer> rarityCounts) {
            for (CollectionPack.Rarity rarity : CollectionPack.Rarity.values()) {
                Integer n = rarityCounts.get(rarity);
                TextView count = countViews.get(rarity);
                count.setText(" x" + (n == null ? 0 : n));
                count.setTextColor(getColorForRarity(rarity));
            }
        }
    }

    public class BoxKeyHeaderViewHolder extends RecyclerView.ViewHolder {
        public BoxKeyHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract class BoxKeyItemViewHolder extends RecyclerView.ViewHolder {
        public BoxKeyItemViewHolder(View itemView) {
            super(itemView);
        }

        protected abstract void clear();

        protected abstract void loadItemImage(Item item);

        /**
         * Opens the plain details dialog for the item, through showItemDialog.
         */
        protected void setupOnClickListener(final Item item) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemDialog(item);
                }
            });
        }

        /**
         * Same as above, but passes a count to the details dialog along with the item id.
         */
        protected void setupOnClickListener(final Item item, final int count) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemDetailsCommonDialog.showItemDetails(item.id, count, false, false, getSupportFragmentManager());
                }
            });
        }
    }
}
