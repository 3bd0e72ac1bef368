package ata.squid.kaw.competition.competition_lists;

import android.view.View;

/**
 * Click listener that makes the outer holder's collect-rewards view visible; 0 is View.VISIBLE.
 */
public final class CompetitionActiveItemViewHolderShowCollectRewardsClickListener implements View.OnClickListener {
    public final CompetitionActiveListFragment.CompetitionActiveItemViewHolder f$0;

    public CompetitionActiveItemViewHolderShowCollectRewardsClickListener(CompetitionActiveListFragment.CompetitionActiveItemViewHolder outer) {
        this.f$0 = outer;
    }

    @Override
    public final void onClick(View view) {
        this.f$0.collectRewards.setVisibility(0);
    }
}
