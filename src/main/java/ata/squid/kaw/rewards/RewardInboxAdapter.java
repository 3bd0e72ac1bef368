/*
 * Binds the rows of the current reward inbox, each with a header banner whose state follows the
 * base class's countdown, default or expired callbacks. Each header override calls the base method
 * first, then shows or hides the banner and timer icon and sets the banner art. onBindViewHolder
 * fills each row's item grid and, after layout, narrows the grid to the item count when fewer
 * items than columns would fit. All rows share one measured column count. onCreateViewHolder gives
 * each cell the same stretched, vertically tiled background as the history list.
 */
package ata.squid.kaw.rewards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.LinearLayout;

import ata.squid.common.rewards.RewardInboxCommonAdapter;
import ata.squid.common.rewards.RewardViewHolder;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.core.models.rewards.UserRewardInbox;
import ata.squid.kaw.R;
import ata.squid.kaw.legends.QuestRewardsAdapter;

public class RewardInboxAdapter extends RewardInboxCommonAdapter {

    /**
     * The number of columns that fit a grid's width. It is measured from the first grid that gets
     * laid out and then reused for every row, and 0 means not yet measured.
     */
    private int defaultGridViewNumColumns = 0;

    @Override
    public void setHeaderCountdown(RewardViewHolder holder, long expireTime) {
        super.setHeaderCountdown(holder, expireTime);

        View cell = holder.rewardInboxCell;
        Context ctx = cell.getContext();
        // While counting down, the banner is shown with the in-progress art next to the timer
        // icon.
        cell.findViewById(R.id.reward_header_banner).setVisibility(View.VISIBLE);
        cell.findViewById(R.id.reward_header_banner).setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.quest_banner_process));
        cell.findViewById(R.id.reward_timer_icon).setVisibility(View.VISIBLE);
    }

    @Override
    public void setHeaderDefault(RewardViewHolder holder) {
        super.setHeaderDefault(holder);
        View cell = holder.rewardInboxCell;
        // With no countdown or expiry the banner is hidden completely.
        cell.findViewById(R.id.reward_header_banner).setVisibility(View.GONE);
    }

    @Override
    public void setHeaderExpired(RewardViewHolder holder) {
        super.setHeaderExpired(holder);
        View cell = holder.rewardInboxCell;
        Context ctx = cell.getContext();
        cell.findViewById(R.id.reward_header_banner).setVisibility(View.VISIBLE);
        // Once expired, the banner switches to the failed art and the timer icon is hidden.
        cell.findViewById(R.id.reward_header_banner).setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.quest_banner_failed));
        cell.findViewById(R.id.reward_timer_icon).setVisibility(View.GONE);
    }

    @Override
    public void onBindViewHolder(final RewardViewHolder holder, int position) {
        final LinearLayout rewardInboxCell = holder.rewardInboxCell;
        final UserRewardInbox event = rewards.get(position);

        super.onBindViewHolder(holder, position);
        final GridView rewardItemsGridView = (GridView)rewardInboxCell.findViewById(R.id.reward_items_grid);
        // Each bind builds a fresh adapter from the event's reward items, replacing whatever a
        // recycled grid showed before.
        QuestRewardsAdapter rewardItemsAdapter = new QuestRewardsAdapter(rewardInboxCell.getContext(), ShowcaseItem.transformRewardItemList(event.rewardItems));
        rewardItemsGridView.setAdapter(rewardItemsAdapter);
        // Column counts depend on the grid's measured width, so they are set after layout. The
        // listener is added on every bind and removes itself after its first call.
        rewardItemsGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                if (defaultGridViewNumColumns == 0) {
                    // Integer division rounds down: a 600 px wide grid with 150 px columns gives
                    // 4, and a 620 px grid also gives 4.
                    defaultGridViewNumColumns = rewardItemsGridView.getWidth() / rewardItemsGridView.getColumnWidth();
                }
                rewardItemsGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int itemCount = rewardItemsGridView.getAdapter().getCount();
                // With 2 items and 4 fitting columns, the grid is set to exactly 2 columns; with 4
                // or more items, AUTO_FIT lets the grid fill as many columns as fit.
                if (itemCount < defaultGridViewNumColumns) {
                    rewardItemsGridView.setNumColumns(itemCount);
                }
                else {
                    rewardItemsGridView.setNumColumns(GridView.AUTO_FIT);
                }
            }
        });
    }

    @Override public RewardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every view type gets the same reward cell layout.
        final View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rewards_cell, parent, false);
        final RewardViewHolder holder = new RewardViewHolder(cellView);

        final View cellContainer = cellView.findViewById(R.id.reward_cell_container);
        final ViewTreeObserver vto = cellContainer.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // The listener removes itself so the background bitmap is decoded and scaled
                    // only once per cell.
                    cellContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = true;
                    Bitmap regionBm = BitmapFactory.decodeResource(cellView.getResources(), R.drawable.quest_popup_repeat, options);
                    regionBm.setDensity(Bitmap.DENSITY_NONE);

                    // stretch the background horizontally to the container width, repeat it vertically
                    Bitmap scaledBmp = Bitmap.createScaledBitmap(regionBm, cellContainer.getWidth(), regionBm.getHeight(), true);
                    BitmapDrawable verticalRegion = new BitmapDrawable(cellView.getResources(), scaledBmp);
                    verticalRegion.setTileModeY(Shader.TileMode.REPEAT);
                    cellContainer.setBackgroundDrawable(verticalRegion);

                }
            });
        }
        return holder;
    }

}
