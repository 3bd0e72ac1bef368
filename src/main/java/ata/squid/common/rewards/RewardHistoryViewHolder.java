/*
 * Looks up the reward-history row views once per row, for either a date row or a collected-reward
 * row.
 */
package ata.squid.common.rewards;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ata.squid.common.R;

/**
 * A row of the reward history: either a date row (layout quest_history_date, only dateText) or a
 * collected reward (layout rewards_cell).
 */
public class RewardHistoryViewHolder extends RecyclerView.ViewHolder {
    public GridView rewardItemsGridView;
    public TextView dateText;
    public TextView headline;
    public TextView message;
    public View collectButton;

    public RewardHistoryViewHolder(View itemView) {
        super(itemView);
        // The same lookups run on both layouts, so the fields a layout lacks are null. That is why
        // binding a date row touches only dateText.
        rewardItemsGridView = (GridView) itemView.findViewById(R.id.reward_items_grid);
        dateText = (TextView) itemView.findViewById(R.id.reward_history_date);
        headline = (TextView) itemView.findViewById(R.id.reward_headline);
        message = (TextView) itemView.findViewById(R.id.reward_message);
        collectButton = itemView.findViewById(R.id.reward_collect_button);
    }
}
