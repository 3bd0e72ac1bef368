/*
 * Click listener tied to one active-competition item holder that makes the holder's collectRewards
 * view visible; nothing here hides it again, so later clicks leave it as it is.
 */
package ata.squid.kaw.competition.competition_lists;

import android.view.View;

/**
 * Click listener that makes the outer holder's collect-rewards view visible.
 */
public final class CompetitionActiveItemViewHolderShowCollectRewardsClickListener implements View.OnClickListener {
    /**
     * Outer holder, set once; its collectRewards view is looked up at click time.
     */
    public final CompetitionActiveListFragment.CompetitionActiveItemViewHolder holder;

    public CompetitionActiveItemViewHolderShowCollectRewardsClickListener(CompetitionActiveListFragment.CompetitionActiveItemViewHolder outer) {
        this.holder = outer;
    }

    @Override
    public final void onClick(View view) {
        this.holder.collectRewards.setVisibility(View.VISIBLE);
    }
}
