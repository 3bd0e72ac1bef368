/*
 * Drives the box-opening screen. setContentView binds the layout's views. rewardRarities holds the
 * rewards in server order, and currentRewardIndex marks how far the popping sequence has gone.
 * Once every reward has been shown, the grid takes over. setupRewardGrid gives
 * BoxOpenRewardAdapter a rarest-first copy. The adapter subscribes to rewardBumpingAnimation, so a
 * single notification scales every bound cell up and back at once.
 */
package ata.squid.common.profile;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import ata.common.SparkleLayout;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.models.tech_tree.CollectionPack;

/**
 * Opens a box (extras box_id, reward_items): the rewards pop out one by one, then all of them
 * show in a grid, rarest first.
 */
public abstract class BoxOpenCommonActivity extends BaseActivity {
    protected ViewGroup boxOpenContainer;
    protected ImageView closedBoxImage, openBoxImage, itemImage, rewardCountStar;
    protected TextView itemName, itemCount, rarityText, rewardCount, youGotTextView;
    protected View rewardGridCover;
    protected RecyclerView rewardGridView;
    protected SparkleLayout sparkleLayout;
    protected AnimatorSet openBoxShakingAnimation = new AnimatorSet();
    protected RewardBumping rewardBumpingAnimation = new RewardBumping();
    protected ArrayList<RewardRarity> rewardRarities;
    protected int currentRewardIndex;

    protected abstract void loadRarity(CollectionPack.Rarity rarity, boolean crossfade);

    protected abstract void setBoxOpenRewardAdapter(ArrayList<RewardRarity> reverseSorted);

    protected abstract void restoreRewardGridView();

    protected abstract void rewardItemPop();

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        boxOpenContainer = (ViewGroup) findViewById(R.id.box_open_container);
        closedBoxImage = (ImageView) findViewById(R.id.box_open_closed_box);
        openBoxImage = (ImageView) findViewById(R.id.box_open_open_box);
        itemImage = (ImageView) findViewById(R.id.box_open_item_image);
        rewardCountStar = (ImageView) findViewById(R.id.box_open_reward_count_star);
        itemName = findTextViewById(R.id.box_open_item_name);
        itemCount = findTextViewById(R.id.box_open_item_count);
        rarityText = findTextViewById(R.id.box_open_rarity);
        rewardCount = findTextViewById(R.id.box_open_reward_count);
        youGotTextView = findTextViewById(R.id.box_open_you_got);
        rewardGridCover = findViewById(R.id.box_open_reward_grid_cover);
        rewardGridView = (RecyclerView) findViewById(R.id.box_open_reward_grid);
        sparkleLayout = (SparkleLayout) findViewById(R.id.box_open_sparkle);
        findViewById(R.id.confirm_button_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Shows again what was on screen before the activity logged in anew.
     */
    protected void restore() {
        // Rebuilds the grid first, so it exists whether the restore lands on the finished grid or
        // in the middle of the sequence.
        setupRewardGrid();
        // An index at or past the end means every reward has popped. With 3 rewards, index 3
        // restores the grid, while index 1 resumes popping with the box already shown open.
        if (currentRewardIndex >= rewardRarities.size()) {
            restoreRewardGridView();
        } else {
            closedBoxImage.setVisibility(View.GONE);
            openBoxImage.setVisibility(View.VISIBLE);
            rewardItemPop();
        }
    }

    protected void setupRewardGrid() {
        rewardGridView.setLayoutManager(new GridLayoutManager(this, 4));
        // Sorts a copy, so rewardRarities keeps server order for the popping sequence.
        ArrayList<RewardRarity> reverseSorted = new ArrayList<RewardRarity>(rewardRarities);
        // compareTo follows Rarity's enum order, so reversing puts the last constant first.
        // Rewards of equal rarity keep their relative order because Collections.sort is stable.
        Collections.sort(reverseSorted, Collections.reverseOrder());
        setBoxOpenRewardAdapter(reverseSorted);
    }

    /**
     * Tells the reward grid when to bump its cells: start() marks it, notifyObservers() runs it.
     */
    public static class RewardBumping extends Observable {
        /**
         * notifyObservers clears the flag again after notifying, so each bump needs a fresh start
         * call before it.
         */
        public void start() {
            setChanged();
        }
    }

    /**
     * One reward as the server sends it: [item_id, count, rarity]. Sorted from common to rare.
     */
    public static class RewardRarity implements Comparable<RewardRarity> {
        public final int itemId;
        public final int count;
        public final CollectionPack.Rarity rarity;

        public RewardRarity(JSONArray reward) throws JSONException {
            itemId = reward.getInt(0);
            count = reward.getInt(1);
            // The array needs at least three elements, or getInt throws JSONException. The third
            // element is turned into a Rarity by fromInt.
            rarity = CollectionPack.Rarity.fromInt(reward.getInt(2));
        }

        @Override
        public int compareTo(RewardRarity other) {
            // Compares only rarity, so two different items of the same rarity compare as equal.
            return rarity.compareTo(other.rarity);
        }
    }

    public static class BoxOpenRewardViewHolder extends RecyclerView.ViewHolder {
        public final ImageView itemImageView;
        public final ImageView rarityImage;

        BoxOpenRewardViewHolder(FrameLayout cell) {
            super(cell);
            rarityImage = new ImageView(cell.getContext());
            itemImageView = new ImageView(cell.getContext());
            cell.addView(rarityImage);
            cell.addView(itemImageView);
        }
    }

    public abstract class BoxOpenRewardAdapter extends RecyclerView.Adapter<BoxOpenRewardViewHolder> implements Observer {
        private final List<RewardRarity> rewards;
        /**
         * Views collected as they are bound, so a bump reaches every cell shown so far.
         */
        private final List<View> cells = new ArrayList<View>();

        protected BoxOpenRewardAdapter(List<RewardRarity> rewards, Observable startRewardBumping) {
            this.rewards = rewards;
            // Subscribes at construction. A notification bumps only the cells bound by that time.
            startRewardBumping.addObserver(this);
        }

        protected abstract void loadItemImage(BoxOpenRewardViewHolder viewHolder, RewardRarity r);

        protected abstract void setRarityInfo(RewardRarity r, BoxOpenRewardViewHolder viewHolder);

        public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
            return new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Every cell takes one of the four columns set in setupRewardGrid.
                    return 1;
                }
            };
        }

        @Override
        public int getItemCount() {
            return rewards.size();
        }

        @Override
        public BoxOpenRewardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout cell = new FrameLayout(parent.getContext());
            // A 64 dp square. On a screen of density 3.0 that is Math.round(192.0) = 192 px per
            // side.
            int size = Math.round(64 * getResources().getDisplayMetrics().density);
            cell.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            return new BoxOpenRewardViewHolder(cell);
        }

        @Override
        public void onBindViewHolder(BoxOpenRewardViewHolder holder, int position) {
            loadItemImage(holder, rewards.get(position));
            setRarityInfo(rewards.get(position), holder);
            cells.add(holder.itemView);
        }

        @Override
        public void update(Observable o, Object arg) {
            for (View cell : cells) {
                AnimatorSet bump = new AnimatorSet();
                // Scales each cell to 120% and back over 200 ms, with all cells starting together.
                bump.playTogether(ObjectAnimator.ofFloat(cell, "scaleX", 1f, 1.2f, 1f), ObjectAnimator.ofFloat(cell, "scaleY", 1f, 1.2f, 1f));
                bump.setDuration(200);
                bump.start();
            }
        }
    }
}
