/*
 * Lists the collected-reward history as a flat list of rows. The constructor walks the manager's
 * collected rewards once, inserts a date marker row whenever the formatted collection date
 * changes, and keeps the result. Binding fills either a date row or a reward row. Subclasses
 * create the holders and fill each reward's item grid.
 */
package ata.squid.common.rewards;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.rewards.UserRewardHistoryInbox;
import ata.squid.core.models.rewards.UserRewardInboxItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The collected rewards held by core.rewardManager, in the server's order, with a date row (view
 * type 0) before the first reward of each day.
 */
public abstract class RewardHistoryInboxCommonAdapter extends RecyclerView.Adapter<RewardHistoryViewHolder> {
    /**
     * A mix of date markers, which carry a dateString, and collected rewards, which do not.
     */
    protected List<UserRewardHistoryInbox> rewards = new ArrayList<UserRewardHistoryInbox>();

    public RewardHistoryInboxCommonAdapter() {
        // Medium-length dates in the default locale, so two rewards on the same calendar day
        // format the same way.
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        String lastDate = null;
        for (UserRewardHistoryInbox reward : SquidApplication.sharedApplication.rewardManager.userRewardHistoryInboxes()) {
            String date = format.format(reward.dateCollected);
            // Only neighbouring rewards are compared. Rewards on days A, A, B give five rows: A,
            // reward, reward, B, reward. If a day comes back later in the list, it gets a second
            // date row.
            if (!date.equals(lastDate)) {
                rewards.add(new UserRewardHistoryInbox(date));
                lastDate = date;
            }
            rewards.add(reward);
        }
    }

    protected abstract void setItemsAdapter(RewardHistoryViewHolder holder, List<UserRewardInboxItem> rewardItems);

    @Override
    public int getItemCount() {
        return rewards.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 marks a date row and type 1 a reward. The subclass's onCreateViewHolder must
        // choose a layout to match, because binding reads dateText only for type 0.
        return rewards.get(position).dateString != null ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RewardHistoryViewHolder holder, int position) {
        UserRewardHistoryInbox reward = rewards.get(position);
        if (reward.dateString != null) {
            holder.dateText.setText(reward.dateString);
            return;
        }
        holder.headline.setText(reward.rewardInboxResult.headline);
        holder.message.setText(reward.rewardInboxResult.message);
        // The collect button is hidden because every reward in the history has already been
        // collected.
        holder.collectButton.setVisibility(View.GONE);
        setItemsAdapter(holder, reward.rewardInboxResult.rewardItems);
    }
}
