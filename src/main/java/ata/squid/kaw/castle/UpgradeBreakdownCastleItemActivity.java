/*
 * Shows one castle item's stats and lets the player either upgrade it to the next level or recycle
 * it, chosen by the flag that startToUpgrade or startToRecycle puts in the launching intent.
 * onLogin reads the extras, looks up the slot and item, and fills in the current stats. In upgrade
 * mode it then shows next-level stats and the upgrade cost against owned amounts; in recycle mode
 * it hides the bonus rows and lists the rewards. Holding the progress ring drives
 * onProgressChange, which at full progress asks CastleManager to upgrade or recycle. When the
 * manager moves from Upgrading or Recycling back to Idle, onStateChange shows a toast and closes
 * the screen; the fields set in onLogin are what these later callbacks read.
 */
package ata.squid.kaw.castle;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.core.view.SegmentImageView;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.models.tech_tree.Conversion;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.UnaryOperator;
import com.annimon.stream.function.Predicate;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * Implements the progress listener so the HoldForProgressTouchListener attached to the ring
 * reports hold progress straight back to this activity.
 */
public class UpgradeBreakdownCastleItemActivity extends BaseCastleActivity implements HoldForProgressTouchListener.OnProgressChangeListener {

    /**
     * Intent extra keys written by start and read back in onLogin; both sides must use the same
     * constants.
     */
    private static final String EXTRA_ITEM_ID = "item_id";
    private static final String EXTRA_IN_USE = "in_use";
    private static final String EXTRA_LOCATION = "location";
    private static final String EXTRA_TO_UPGRADE = "to_upgrade";

    /**
     * Set from EXTRA_TO_UPGRADE; it chooses the upgrade or recycle branch in onLogin, the
     * CastleManager call in onProgressChange and the toast text in onStateChange.
     */
    private boolean upgrading;
    private Item item;
    private boolean inUse;
    /**
     * Slot state for the intent's location, passed unchanged to CastleManager.upgrade or recycle.
     */
    private SlotState slotState;
    private ImageView button;
    private SegmentImageView progressRing;
    /**
     * Unit suffix appended to every stat label; it is cleared for non-percentage items and set
     * again for the next-level item in the upgrade branch.
     */
    private String PERCENTAGE = " %";

    /**
     * Kept private so callers go through startToRecycle or startToUpgrade, which fix the toUpgrade
     * flag.
     */
    private static void start(Context context, int location, int itemId, boolean inUse, boolean toUpgrade) {
        Intent i = new Intent(context, UpgradeBreakdownCastleItemActivity.class);
        i.putExtra(EXTRA_LOCATION, location);
        i.putExtra(EXTRA_ITEM_ID, itemId);
        i.putExtra(EXTRA_IN_USE, inUse);
        i.putExtra(EXTRA_TO_UPGRADE, toUpgrade);
        context.startActivity(i);
    }

    static void startToRecycle(Context context, int location, int itemId, boolean inUse) {
        start(context, location, itemId, inUse, false);
    }

    static void startToUpgrade(Context context, int location, int itemId, boolean inUse) {
        start(context, location, itemId, inUse, true);
    }

    /**
     * Scales by densityDpi / 160 and truncates; for example, 100 dp at 480 dpi gives 100 * 3.0 =
     * 300 px.
     */
    private int dpToPixel(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float fpixels = metrics.densityDpi / 160f;
        return (int) (dp * fpixels);
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        setContentViewWithActionBarShell(R.layout.activity_castle_item_upgrade_breakdown);

        // Image top margin needs to be relative to screen size.
        findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Runs on every global layout pass and keeps the icon's top margin at a third of the
            // icon area's height, so a 300 px area gets a 100 px margin.
            View iconArea = findViewById(R.id.view1);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) iconArea.getLayoutParams();
            if (lp.topMargin == iconArea.getHeight() / 3) return; // set already: setting it again lays out again, without end
            lp.topMargin = iconArea.getHeight() / 3;
            iconArea.setLayoutParams(lp);
        });

        upgrading = getIntent().getBooleanExtra(EXTRA_TO_UPGRADE, false);

        // Falls back to -1 when the extra is missing, and that value is still handed to
        // getSlotState.
        int location = getIntent().getIntExtra(EXTRA_LOCATION, -1);
        slotState = CastleManager.getInstance().getSlotState(location);

        int itemId = getIntent().getIntExtra(EXTRA_ITEM_ID, -1);
        // The title comes from the base item and the level comes from this item, so both lookups
        // are needed.
        item = core.techTree.getItem(itemId);
        Item baseItem = core.techTree.getItem(item.baseId);

        inUse = getIntent().getBooleanExtra(EXTRA_IN_USE, false);

        core.mediaStore.fetchItemImage(item.getImageId(), false, findImageViewById(R.id.image));
        findTextViewById(R.id.title).setText(baseItem.name);
        findTextViewById(R.id.level).setText("Level " + item.level);

        // Only percentage items get the " %" suffix
        if (!item.isPercentage) {
            PERCENTAGE = "";
        }

        // Stats
        View stats = findViewById(R.id.stats);
        ((ImageView) stats.findViewById(R.id.icon)).setImageResource(R.drawable.icon_soldier);
        ((TextView) stats.findViewById(R.id.attack)).setText(Utility.formatDecimal(item.attack, false, 0) + PERCENTAGE);
        ((TextView) stats.findViewById(R.id.defense)).setText(Utility.formatDecimal(item.defense, false, 0) + PERCENTAGE);

        // Spy Stats
        stats = findViewById(R.id.spy_stats);
        ((ImageView) stats.findViewById(R.id.icon)).setImageResource(R.drawable.icon_spy);
        ((TextView) stats.findViewById(R.id.attack)).setText(Utility.formatDecimal(item.spyAttack, false, 0) + PERCENTAGE);
        ((TextView) stats.findViewById(R.id.defense)).setText(Utility.formatDecimal(item.spyDefense, false, 0) + PERCENTAGE);

        // Horizontal strip holding either the upgrade cost or the recycle rewards, filled by the
        // Adapter below.
        RecyclerView items = (RecyclerView) findViewById(R.id.items);
        items.setHasFixedSize(true);
        items.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        button = findImageViewById(R.id.button);
        progressRing = (SegmentImageView) findViewById(R.id.ring);
        // Only the ring receives touches; the button image only mirrors the selected state in
        // onProgressChange.
        progressRing.setOnTouchListener(new HoldForProgressTouchListener(this));

        if (upgrading) {
            // Parse next level
            Map.Entry<Integer, Item.ConversionLookup> upgradeMap = Stream.of(item.upgradeMap).findFirst().get();
            int nextItemId = upgradeMap.getValue().itemId;
            Item nextItem = core.techTree.getItem(nextItemId);
            // The conversion describing the cost is stored on the next-level item, keyed by the
            // conversion id from this item's lookup.
            Conversion conversion = nextItem.conversionMap.get(upgradeMap.getValue().conversionId);

            findViewById(R.id.image_container).setBackgroundResource(R.drawable.bg_castle_item_upgrade);
            findTextViewById(R.id.upgraded_level).setText("Level " + nextItem.level);

            // Only percentage items get the " %" suffix
            if (!nextItem.isPercentage) {
                PERCENTAGE = "";
            } else {
                PERCENTAGE = " %";
            }

            // Stats
            stats = findViewById(R.id.stats);
            ((TextView) stats.findViewById(R.id.attack_bonus)).setText("\u2192  " + Utility.formatDecimal(nextItem.attack, false, 0) + PERCENTAGE);
            ((TextView) stats.findViewById(R.id.defense_bonus)).setText("\u2192  " + Utility.formatDecimal(nextItem.defense, false, 0) + PERCENTAGE);

            // Spy Stats
            stats = findViewById(R.id.spy_stats);
            ((TextView) stats.findViewById(R.id.attack_bonus)).setText("\u2192  " + Utility.formatDecimal(nextItem.spyAttack, false, 0) + PERCENTAGE);
            ((TextView) stats.findViewById(R.id.defense_bonus)).setText("\u2192  " + Utility.formatDecimal(nextItem.spyDefense, false, 0) + PERCENTAGE);

            findTextViewById(R.id.items_title).setText("Upgrade cost");
            // For each cost item id, owned holds how many the user has, looked up under this
            // item's baseId.
            ImmutableMap<Integer, Integer> itemCosts = conversion.getItems();
            Map<Integer, Integer> owned = Stream.of(itemCosts).map(Map.Entry::getKey).collect(Collectors.toMap(UnaryOperator.Util.identity(), _itemId -> core.userManager.getItemAmount(item.baseId, _itemId)));
            // Passing itemId as the Adapter's baseId drops the item's own entry from the cost
            // strip.
            items.setAdapter(new Adapter(itemCosts, itemId, owned));

            button.setImageResource(R.drawable.btn_upgrade);
            progressRing.setImageRes(R.drawable.ic_ring_upgrade);

            // Out of stock if any cost entry other than the item itself has owned below required;
            // costs {A:5, B:2} with owned {A:5, B:1} fail on B.
            boolean outOfStock = Stream.of(itemCosts)
                    .filter(Predicate.Util.negate(entry -> entry.getKey() == itemId))
                    .filter(Predicate.Util.negate(entry -> owned.get(entry.getKey()) >= entry.getValue()))
                    .findFirst().isPresent();
            // Button and ring are switched together so their look matches whether the upgrade can
            // proceed.
            button.setEnabled(!outOfStock);
            progressRing.setEnabled(!outOfStock);

        } else {
            findViewById(R.id.image_container).setBackgroundResource(R.drawable.bg_castle_item_breakdown);
            findViewById(R.id.level_arrow).setVisibility(View.GONE);
            findViewById(R.id.upgraded_level).setVisibility(View.GONE);

            View bonuses = findViewById(R.id.stats).findViewById(R.id.bonuses);
            bonuses.setVisibility(View.GONE);
            bonuses = findViewById(R.id.spy_stats).findViewById(R.id.bonuses);
            bonuses.setVisibility(View.GONE);

            findTextViewById(R.id.items_title).setText("Rewards");
            int userId = core.accountStore.getPlayer().userId;
            // Rewards depend on the logged-in player's user id.
            Map<Integer, Integer> rewards = item.deconstruct.getRewardsForUser(userId);
            // The single-argument Adapter has no owned amounts, so labels show the reward counts
            // alone.
            items.setAdapter(new Adapter(rewards));
            
            button.setImageResource(R.drawable.btn_recycle);
            progressRing.setImageRes(R.drawable.ic_ring_recycle);
        }

    }

    @Override
    public void onProgressChange(float progress, boolean selected) {
        button.setSelected(selected);
        progressRing.setSweepAngle(360 * progress);

        if (progress == 1f) {
            if (upgrading) {
                CastleManager.getInstance().upgrade(slotState, item, inUse);
            } else {
                CastleManager.getInstance().recycle(slotState, item, inUse);
            }
        }
    }

    @Override
    protected void onStateChange(CastleManager.State prevState, CastleManager.State newState) {
        // If we've recently finished upgrading/recycling, show a toast and finish
        if ((prevState == CastleManager.State.Upgrading || prevState == CastleManager.State.Recycling)
                && newState == CastleManager.State.Idle) {
            // Inflated with no parent because the view becomes the toast's content.
            View layout = getLayoutInflater().inflate(R.layout.upgrade_breakdown_toast,  null);

            String text = upgrading ? "Upgrade successful" : "Dismantle successful";
            TextView toastText = (TextView) layout.findViewById(R.id.text);
            toastText.setText(text);

            Toast toast = new Toast(getApplicationContext());
            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_LONG);
            // The toast sits below the action bar, offset by its height plus 100 dp, horizontally
            // centred.
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, dpToPixel(100) + getResources().getDimensionPixelSize(R.dimen.actionbar_height));
            toast.show();
            // Closing the activity after success means the stale item data shown here is never
            // reused.
            finish();
        }
    }

    /**
     * Turns an item-id-to-amount map into a list ordered by item id; amountsOwned is null in
     * reward mode.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        final List<Pair<Integer, Integer>> items;
        final Map<Integer, Integer> amountsOwned;

        Adapter(Map<Integer, Integer> items, int baseId, Map<Integer, Integer> amountsOwned) {
            // Drops the entry whose id equals baseId and sorts by id, so {7:1, 3:2, 9:4} with
            // baseId 9 becomes [(3,2),(7,1)].
            this.items = Stream.of(items)
                    .map(e -> new Pair<>(e.getKey(), e.getValue()))
                    .filter(Predicate.Util.negate(p -> p.first == baseId))
                    .sortBy(p -> p.first)
                    .collect(Collectors.toList());
            this.amountsOwned = amountsOwned;
        }

        Adapter(Map<Integer, Integer> items) {
            // Reward mode uses baseId 0 and no owned amounts, so only an id of 0 would be dropped.
            this(items, 0, null);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.trade_grid_item, parent, false);
            // The grid item layout's second label is hidden, since each cell shows only one line
            // of text.
            v.findViewById(R.id.label2).setVisibility(View.GONE);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final Pair<Integer, Integer> item = items.get(position);

            core.mediaStore.fetchItemImage(item.first, true, holder.imageView);

            // The label starts as the required or reward count.
            String s = Integer.toString(item.second);
            if (amountsOwned != null) {
                // In cost mode each listed id has an owned entry, because owned was built from the
                // same cost keys.
                int amountOwned = amountsOwned.get(item.first);
                // Owned 3 against a required 5 reads "3/5" and gets the red background.
                s = Utility.formatDecimal(amountOwned, true, 0) + "/" + s;
                holder.bgView.setImageResource(amountOwned < item.second ? R.drawable.bg_item_red : R.drawable.bg_item);
            }
            holder.textView.setText(s);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {

            final ImageView bgView;
            final ImageView imageView;
            final TextView textView;

            public ViewHolder(View itemView) {
                super(itemView);
                bgView = itemView.findViewById(R.id.bg);
                imageView = itemView.findViewById(R.id.icon);
                textView = itemView.findViewById(R.id.label);
                itemView.setOnLongClickListener(this);
            }

            @Override
            public boolean onLongClick(View v) {
                // The adapter position can be NO_POSITION while layout is pending; the click is
                // still consumed without opening anything.
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return true;
                int itemId = items.get(pos).first;
                // A long press opens the detail dialog for the item id in that cell.
                ItemDetailsCommonDialog.showItemDetails(itemId, false, false, getSupportFragmentManager());
                return true;
            }
        }
    }


}
