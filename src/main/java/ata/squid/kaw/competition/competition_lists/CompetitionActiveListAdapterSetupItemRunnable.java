/*
 * Captures an adapter, a holder and a list index so that a later run() binds the holder to
 * whatever competition instance sits at that index when it runs; nothing checks that the holder
 * still stands for that index by then.
 */
package ata.squid.kaw.competition.competition_lists;

/**
 * Deferred bind that re-runs setup for the item at the captured position; the position is read
 * when run, so the list must still hold that index.
 */
public final class CompetitionActiveListAdapterSetupItemRunnable implements Runnable {
    public final CompetitionActiveListFragment.CompetitionActiveListAdapter adapter;
    public final CompetitionActiveListFragment.CompetitionActiveItemViewHolder holder;
    /**
     * Index into adapter.competitionInstances, fixed at construction.
     */
    public final int position;

    public CompetitionActiveListAdapterSetupItemRunnable(CompetitionActiveListFragment.CompetitionActiveListAdapter competitionActiveListAdapter, CompetitionActiveListFragment.CompetitionActiveItemViewHolder competitionActiveItemViewHolder, int i) {
        this.adapter = competitionActiveListAdapter;
        this.holder = competitionActiveItemViewHolder;
        this.position = i;
    }

    @Override
    public final void run() {
        // Throws IndexOutOfBoundsException if the list has shrunk below the captured position.
        this.holder.setup(this.adapter.competitionInstances.get(this.position));
    }
}
