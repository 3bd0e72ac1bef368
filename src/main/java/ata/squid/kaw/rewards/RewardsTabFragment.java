/*
 * Creates one rewards tab fragment. newInstance records whether it is the history tab. Each setup
 * method installs its matching adapter, and only the inbox adapter registers this fragment as a
 * listener.
 */
package ata.squid.kaw.rewards;

import ata.squid.common.rewards.RewardsTabCommonFragment;

public class RewardsTabFragment extends RewardsTabCommonFragment {

    public static RewardsTabFragment newInstance(boolean isHistoryTab) {
        final RewardsTabFragment fragment = new RewardsTabFragment();
        fragment.isHistoryTab = isHistoryTab;
        return fragment;
    }

    @Override
    public void setupHistoryAdapter() {
        rewardInboxAdapter = new RewardHistoryInboxAdapter();
    }

    @Override
    public void setupInboxAdapter() {
        // inbox adapter
        rewardInboxAdapter = new RewardInboxAdapter();
        ((RewardInboxAdapter)rewardInboxAdapter).addListener(this);
    }
}
