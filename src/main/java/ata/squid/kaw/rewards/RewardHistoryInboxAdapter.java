/*
 * Supplies the game-specific parts of the reward history list: the cell layout for each view type
 * and the adapter for each entry's reward item grid. onCreateViewHolder inflates a date row for
 * view type 0 and a reward cell for any other type. A reward cell hides its header banner, and
 * after its first layout pass it gets a background bitmap stretched to the container's width and
 * tiled vertically. setItemsAdapter converts the inbox items to showcase items and gives them to a
 * QuestRewardsAdapter on the holder's grid.
 */
package ata.squid.kaw.rewards;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import ata.squid.common.rewards.RewardHistoryInboxCommonAdapter;
import ata.squid.common.rewards.RewardHistoryViewHolder;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.core.models.rewards.UserRewardInboxItem;
import ata.squid.kaw.R;
import ata.squid.kaw.legends.QuestRewardsAdapter;

import java.util.List;

public class RewardHistoryInboxAdapter extends RewardHistoryInboxCommonAdapter {

    @Override
    protected void setItemsAdapter(RewardHistoryViewHolder holder, List<UserRewardInboxItem> rewardItems) {
        // A new adapter is built on every call, so a reused holder's grid shows only the items
        // passed in most recently.
        holder.rewardItemsGridView.setAdapter(new QuestRewardsAdapter(holder.itemView.getContext(), ShowcaseItem.transformRewardItemList(rewardItems)));
    }

    @Override public RewardHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId;
        // View type 0 is the date separator row, and every other type gets the reward cell layout.
        if (viewType == 0) {
            layoutId = R.layout.quest_history_date;
        }
        else {
            layoutId = R.layout.rewards_cell;
        }
        final View cellView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        final RewardHistoryViewHolder holder = new RewardHistoryViewHolder(cellView);
        // Date rows need no banner or background work, so they return before the cell-specific
        // setup.
        if (layoutId == R.layout.quest_history_date) {
            return holder;
        }

        // History cells never show the header banner, so it is hidden once here when the cell is
        // inflated.
        cellView.findViewById(R.id.reward_header_banner).setVisibility(View.GONE);

        final View cellContainer = cellView.findViewById(R.id.reward_cell_container);
        final ViewTreeObserver vto = cellContainer.getViewTreeObserver();
        // The container's width is only known after layout, so the background is built in a layout
        // listener instead of here.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Global layout fires many times, so the listener removes itself first and the
                    // bitmap is built once per cell.
                    cellContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = true;
                    Bitmap regionBm = BitmapFactory.decodeResource(cellView.getResources(), R.drawable.quest_popup_repeat, options);
                    // DENSITY_NONE stops the drawable from rescaling the bitmap for screen
                    // density, so its width stays equal to the container width.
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
