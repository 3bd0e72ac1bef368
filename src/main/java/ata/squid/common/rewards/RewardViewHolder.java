/*
 * Looks up the views of one current-reward cell once, when the cell is created.
 */
package ata.squid.common.rewards;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ata.squid.common.R;

/**
 * A cell of the current rewards list (layout rewards_cell).
 */
public class RewardViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout rewardInboxCell;
    public TextView headline;
    public TextView message;
    public TextView headerText;
    public View collectButton;

    public RewardViewHolder(View itemView) {
        super(itemView);
        // The cell's root view itself must be a LinearLayout, or this cast throws when the holder
        // is built.
        rewardInboxCell = (LinearLayout) itemView;
        headline = (TextView) itemView.findViewById(R.id.reward_headline);
        message = (TextView) itemView.findViewById(R.id.reward_message);
        headerText = (TextView) itemView.findViewById(R.id.reward_header_text);
        collectButton = itemView.findViewById(R.id.reward_collect_button);
    }
}
