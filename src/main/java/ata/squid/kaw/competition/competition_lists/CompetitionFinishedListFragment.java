/*
 * Shows finished competitions in the same row layout as the active list, but without a collect
 * button. The adapter binds each row through the base class and then calls setup. Setup caches the
 * instance and progress, subscribes the row to the fragment's timer manager and places progress
 * bar breakpoints after the next layout pass. updateView creates that timer manager, so setup
 * assumes updateView has already run.
 */
package ata.squid.kaw.competition.competition_lists;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import ata.core.ATAApplication;
import ata.squid.common.competition.CompetitionUtils;
import ata.squid.core.models.competition.Competition;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.competition.UserCompetition;
import ata.squid.kaw.R;
import ata.squid.kaw.competition.CompetitionTimerManager;
import ata.squid.kaw.competition.TimerSubscriber;

import java.util.List;

public class CompetitionFinishedListFragment extends CompetitionListFragment {

	/**
	 * Created by updateView; every row bound afterwards subscribes to it.
	 */
	CompetitionTimerManager timerManager;

	public static CompetitionFinishedListFragment newInstance() {
		CompetitionFinishedListFragment f = new CompetitionFinishedListFragment();
		f.setArguments(new Bundle());
		return f;
	}

	@Override
	public CompetitionListAdapter<CompetitionListItemViewHolder> getCompetitionListAdapter() {
		// Rows come from the store's finished competitions list.
		return new CompetitionFinishedListAdapter(core.competitionStore.getFinishedCompetitions());
	}

	@Override
	public void updateView() {
		super.updateView();
		// A new manager is made on each refresh, after the base refresh has run.
		timerManager = new CompetitionTimerManager();
	}

	class CompetitionFinishedListAdapter extends CompetitionListAdapter<CompetitionListItemViewHolder> {

		public CompetitionFinishedListAdapter(List<CompetitionInstance> competitionInstances) {
			super(competitionInstances);
		}

		@Override
		public CompetitionFinishedItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.competition_list_item, parent, false);
			return new CompetitionFinishedItemViewHolder(v);
		}

		@Override
		public void onBindViewHolder(CompetitionListItemViewHolder viewHolder, int position) {
			super.onBindViewHolder(viewHolder, position);
			CompetitionFinishedItemViewHolder tempViewHolder = ((CompetitionFinishedItemViewHolder) viewHolder);
			// Setup runs directly on every API level; breakpoint placement is always deferred to a
			// layout listener inside it.
			tempViewHolder.setup(competitionInstances.get(position));
		}
	}

	public class CompetitionFinishedItemViewHolder extends CompetitionListItemViewHolder implements TimerSubscriber {

		CompetitionInstance competitionInstance;
		UserCompetition userCompetition;

		public CompetitionFinishedItemViewHolder(View itemView) {
			super(itemView);
		}

		public void setup(CompetitionInstance competitionInstance) {
			// Fixed text instead of the actual time the competition ended.
			timerText.setText("Finished 2h ago");
			setupDataObjects(competitionInstance);
			// Once subscribed, each tick calls tick(), which hands timerText to
			// adjustTimerTextView in place of the fixed text set above.
			timerManager.addSubscriber(this);

			final Competition competitionTemplate = core.techTree.getCompetition(competitionInstance.competitionId);
			LayoutInflater inflater = (LayoutInflater) ATAApplication.sharedApplication.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewTreeObserver viewTreeObserver = progressBar.getViewTreeObserver();
			// Each progress reward gets an equal share of the bar; for example, 5 rewards give
			// 0.2. The list was filled by the base binding in onBindViewHolder.
			final double evenSpacePercent = 1d / (double) progressRewards.size();

			// Finished Competitions should never show the collect button
			collectRewards.setVisibility(View.GONE);
			progressBarFrameAndButton.setVisibility(View.VISIBLE);

			setItemViewOnClickListener(competitionInstance, getContext());

			// Breakpoints need the bar's measured size, so on every API level they wait for a
			// global layout pass.
			if (viewTreeObserver.isAlive()) {
				viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Removing the listener on its first call keeps breakpoints from being
						// added again on later layouts.
						progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						CompetitionUtils.setupProgressBarBreakpoints(progressBar, getBaseActivity(), userCompetition,
								competitionTemplate, progressRewards, competitionBreakpoints, inflater, evenSpacePercent, COMPETITION_PROGRESS_BAR_BREAKPOINT_OFFSET);
					}
				});
			}
		}

		public void setupDataObjects(CompetitionInstance competitionInstance) {
			this.competitionInstance = competitionInstance;
			// This may be null when the store has no progress for this instance id, and the
			// breakpoint code then receives null.
			this.userCompetition = core.competitionStore.competitionProgresses.get(competitionInstance.instanceId);
		}

		@Override
		public void tick() {
			// Same timer refresh that the active rows use.
			CompetitionUtils.adjustTimerTextView(competitionInstance, userCompetition, timerText, true);
		}
	}
}
