/*
 * Base RecyclerView adapter for competition lists. It holds the list of competition instances and
 * binds each row by looking up the competition template and the player's progress for that
 * instance. Subclasses replace onCreateViewHolder and extend onBindViewHolder.
 */
package ata.squid.kaw.competition.competition_lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.kaw.R;

import java.util.List;

public class CompetitionListAdapter<C extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<CompetitionListItemViewHolder> {

	List<CompetitionInstance> competitionInstances;

	public CompetitionListAdapter(List<CompetitionInstance> competitionInstances) {
		// Keeps the caller's list as given, and the item count follows its size.
		this.competitionInstances = competitionInstances;
	}

	@Override
	public CompetitionListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.competition_list_item, parent, false);
		return new CompetitionListItemViewHolder(v);
	}

	@Override
	public int getItemCount() {
		return competitionInstances.size();
	}

	@Override
	public void onBindViewHolder(CompetitionListItemViewHolder viewHolder, int position) {
		CompetitionInstance competitionInstance = competitionInstances.get(position);
		// The template is looked up by competitionId and the progress by instanceId; if either
		// lookup yields null, setupViewHolder only clears the row.
		viewHolder.setupViewHolder(SquidApplication.sharedApplication.techTree.getCompetition(competitionInstance.competitionId),
				competitionInstance,
				SquidApplication.sharedApplication.competitionStore.competitionProgresses.get(competitionInstance.instanceId));
	}
}
