package ata.squid.kaw.competition.competition_lists;

/**
 * Deferred bind that re-runs setup for the item at the captured position; the position is read
 * when run, so the list must still hold that index.
 */
public final class CompetitionActiveListAdapterSetupItemRunnable implements Runnable {
    public final CompetitionActiveListFragment.CompetitionActiveListAdapter f$0;
    public final CompetitionActiveListFragment.CompetitionActiveItemViewHolder f$1;
    public final int f$2;

    public CompetitionActiveListAdapterSetupItemRunnable(CompetitionActiveListFragment.CompetitionActiveListAdapter competitionActiveListAdapter, CompetitionActiveListFragment.CompetitionActiveItemViewHolder competitionActiveItemViewHolder, int i) {
        this.f$0 = competitionActiveListAdapter;
        this.f$1 = competitionActiveItemViewHolder;
        this.f$2 = i;
    }

    @Override
    public final void run() {
        // Throws IndexOutOfBoundsException if the list has shrunk below the captured position.
        this.f$1.setup(this.f$0.competitionInstances.get(this.f$2));
    }
}
