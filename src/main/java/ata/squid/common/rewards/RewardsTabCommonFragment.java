/*
 * One tab of the reward inbox. It inflates a list and an empty-state view, and on each updateView
 * asks core.rewardManager for either the collected rewards (isHistoryTab) or the waiting ones.
 * When the reply arrives, the subclass builds rewardInboxAdapter, and showAdapter puts it on the
 * list and shows or hides the empty view by its item count. As the adapter's collect listener, the
 * tab refreshes the empty view after each collect and tells the hosting RewardsCommonActivity,
 * which reloads the history tab.
 */
package ata.squid.common.rewards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.squid.common.BaseFragment;
import ata.squid.common.R;
import ata.squid.core.models.rewards.UserRewardHistoryInbox;
import ata.squid.core.models.rewards.UserRewardInbox;
import ata.squid.core.models.rewards.UserRewardPacket;

import com.google.common.collect.ImmutableList;

/**
 * One tab of the reward inbox: the rewards waiting, or with isHistoryTab the ones collected. It
 * fetches the list through core.rewardManager and lets the subclass make the adapter over it.
 */
public abstract class RewardsTabCommonFragment extends BaseFragment implements RewardInboxCommonAdapter.RewardCollectListener {
    /**
     * Set by whoever creates the fragment and read on every load; it picks both the fetch and the
     * adapter setup method.
     */
    public boolean isHistoryTab;
    /**
     * Built by setupHistoryAdapter or setupInboxAdapter; it must exist before showAdapter or
     * onRewardCollected reads its item count.
     */
    protected RecyclerView.Adapter rewardInboxAdapter;

    private RecyclerView rewardsList;
    private View emptyView;

    public abstract void setupHistoryAdapter();

    public abstract void setupInboxAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rewards_tab, container, false);
        rewardsList = (RecyclerView) view.findViewById(R.id.rewards_list);
        rewardsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = view.findViewById(R.id.rewards_empty);
        return view;
    }

    @Override
    public void updateView() {
        super.updateView();
        loadRewards();
    }

    public void loadRewards() {
        // Skips the fetch until onCreateView has built the list, for example when the activity
        // asks the history tab to reload before its view exists.
        if (!isViewCreated) {
            return;
        }
        if (isHistoryTab) {
            core.rewardManager.getHistoryUserRewards(new UICallback<ImmutableList<UserRewardHistoryInbox>>(getBaseActivity()) {
                @Override
                protected void onResult(ImmutableList<UserRewardHistoryInbox> result) {
                    // The result is not passed on; the subclass's setup method builds the adapter
                    // by itself.
                    setupHistoryAdapter();
                    showAdapter();
                }
            });
        } else {
            core.rewardManager.getCurrentUserRewards(new UICallback<UserRewardPacket>(getBaseActivity()) {
                @Override
                protected void onResult(UserRewardPacket result) {
                    setupInboxAdapter();
                    showAdapter();
                }
            });
        }
    }

    private void showAdapter() {
        // Checked again because the view may have been torn down while the remote call was
        // running.
        if (!isViewCreated) {
            return;
        }
        // A reload brings rows of the same holder type, so the recycled views stay in the pool.
        rewardsList.swapAdapter(rewardInboxAdapter, true);
        emptyView.setVisibility(rewardInboxAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRewardCollected(UserRewardInbox reward) {
        // Recomputed from the adapter's count after each collect, so the empty view appears once
        // no rows remain.
        emptyView.setVisibility(rewardInboxAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        ((RewardsCommonActivity) getActivity()).onRewardCollected();
    }
}
