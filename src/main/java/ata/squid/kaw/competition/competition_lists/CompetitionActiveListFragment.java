/*
 * Shows the player's active competitions as a list in which each row keeps a live countdown and
 * offers reward collection. The base adapter binds the title, score and progress first. Each row's
 * setup then caches its instance and progress, subscribes to the fragment's shared
 * CompetitionTimerManager and places progress bar breakpoints. updateView replaces that timer
 * manager and onDestroyView clears it, so a row set up while it is null skips subscription and the
 * rest of its setup. After a reward collection succeeds, the row refreshes from the competition
 * store, then the whole view refreshes through updateView.
 */
package ata.squid.kaw.competition.competition_lists;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.squid.common.BaseFragment;
import ata.squid.common.competition.CompetitionUtils;
import ata.squid.core.models.competition.Competition;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.competition.UserCompetition;
import ata.squid.core.models.player.Inventory;
import ata.squid.kaw.R;
import ata.squid.kaw.competition.CompetitionTimerManager;
import ata.squid.kaw.competition.TimerSubscriber;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompetitionActiveListFragment extends CompetitionListFragment {

	/**
	 * Shared by every bound row, whose tick() it drives. It is null before the first updateView
	 * and after onDestroyView.
	 */
	CompetitionTimerManager timerManager;

	public static CompetitionActiveListFragment newInstance() {
		CompetitionActiveListFragment f = new CompetitionActiveListFragment();
		f.setArguments(new Bundle());
		return f;
	}

	@Override
	public CompetitionListAdapter<CompetitionListItemViewHolder> getCompetitionListAdapter() {
		// Rows come from the store's active competitions list, which the adapter keeps as passed.
		return new CompetitionActiveListAdapter(core.competitionStore.getActiveCompetitions());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing before dropping the reference stops ticks from reaching rows of the destroyed
		// view; any later setup then sees null and returns early.
		if (timerManager != null) {
			timerManager.clear();
			timerManager = null;
		}
	}

	@Override
	public void updateView() {
		super.updateView();
		// Reinitialize the timerManager after competitionInstances information is updated.
		if (timerManager == null) {
			timerManager = new CompetitionTimerManager();
		} else {
			// The old manager is cleared first so rows subscribed to it stop ticking; only rows
			// whose setup runs after this point subscribe to the new one.
			timerManager.clear();
			timerManager = new CompetitionTimerManager();
		}
	}

	class CompetitionActiveListAdapter extends CompetitionListAdapter<CompetitionListItemViewHolder> {

		public CompetitionActiveListAdapter(List<CompetitionInstance> competitionInstances) {
			super(competitionInstances);
		}

		@Override
		public CompetitionActiveItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.competition_list_item, parent, false);
			return new CompetitionActiveItemViewHolder(v);
		}

		@Override
		public void onBindViewHolder(CompetitionListItemViewHolder viewHolder, int position) {
			// The base binding fills the title, score, progress and the progressRewards list, and
			// setup later divides by that list's size to space the breakpoints.
			super.onBindViewHolder(viewHolder, position);
			CompetitionActiveItemViewHolder tempViewHolder = ((CompetitionActiveItemViewHolder) viewHolder);
			// Above API 23 the setup runs on the progress bar's post call.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				// On API 23 and below setup runs at once and defers breakpoint placement to a
				// global layout listener instead.
				tempViewHolder.setup(competitionInstances.get(position));
			} else {
				// Because setup itself runs later here, the breakpoint code inside it is called
				// directly rather than through a layout listener.
				viewHolder.progressBar.post(() -> tempViewHolder.setup(competitionInstances.get(position)));
			}
		}

		@Override
		public void onViewRecycled(CompetitionListItemViewHolder viewHolder) {
			super.onViewRecycled(viewHolder);
			// When the viewholder is being recycled, we no longer need to receive timer ticks
			if (timerManager != null) {
				// The cast holds because onCreateViewHolder only creates
				// CompetitionActiveItemViewHolder instances.
				timerManager.removeSubscriber((CompetitionActiveItemViewHolder) viewHolder);
			}
		}
	}

	/**
	 * Row for one active competition; setupDataObjects sets its fields, and tick and the click
	 * handlers read them.
	 */
	public class CompetitionActiveItemViewHolder extends CompetitionListItemViewHolder implements TimerSubscriber {

		CompetitionInstance competitionInstance;
		UserCompetition userCompetition;

		public CompetitionActiveItemViewHolder(View itemView) {
			super(itemView);
		}

		public void setup(CompetitionInstance competitionInstance) {
			// Must come first, because setupDataBasedViews, tick and the click handlers all read
			// the fields it sets; the store must hold a progress entry for this instance, since
			// its uncollectedLevels is read next.
			setupDataObjects(competitionInstance);
			setupDataBasedViews(userCompetition);

			// Without a manager the row logs an error and stops here, so it gets no collect
			// handler, no item click and no breakpoints.
			if (timerManager == null) {
				DebugLog.e("null timerManager in CompetitionActiveItemViewHolder setup - this shouldn't happen", new Exception("null timerManager"));
				return;
			}

			// Registers this row for the manager's tick() calls; onViewRecycled removes it again.
			timerManager.addSubscriber(this);
			// Initial onTick to show timerText without delay
			tick();

			collectRewards.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each click claims only the first uncollected level, so further levels need
					// further clicks; an empty list makes the click do nothing.
					if (!userCompetition.uncollectedLevels.isEmpty()) {
						// Get the current inventory so we can check to see if the current rewards will fit
						Inventory accountInventory = core.accountStore.getInventory();
						int rewardLevel = userCompetition.uncollectedLevels.get(0);
						// A non-empty result lists reward items that would not fit the inventory;
						// an empty string means everything fits and collection goes ahead without
						// asking.
						String outputString = CompetitionUtils.getFormattedRewardItemOverages(accountInventory, competitionInstance, userCompetition, rewardLevel);

						if (!outputString.equals("")) {
							String baseString = "You don't have room to hold the following rewards: \n";
							outputString = baseString + outputString + "\n \n Would you like to continue without collecting them?";
							// The OK handler collects with the fourth argument true, while the
							// direct path below passes false; the cancel handler is empty, so
							// declining leaves the level uncollected.
							ActivityUtils.showConfirmationDialog(getBaseActivity(),
									outputString,
									R.string.ok, R.string._cancel,
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											core.competitionManager.collectRewards(competitionInstance.instanceId, userCompetition.participantId, userCompetition.uncollectedLevels.get(0), true,
													new BaseFragment.ProgressCallback<JSONArray>(getBaseActivity(),"Loading...") {
														@Override
														protected void onResult(JSONArray result) throws RemoteClient.FriendlyException {
															ActivityUtils.makeFragmentToast(getActivity(), ATAApplication.sharedApplication.getApplicationContext(),"Rewards Collected Successfully", 0).show();
															Activity a = getActivity();
															// The callback can arrive after the host activity
															// has finished; this check stops view work on a
															// screen that is gone.
															if (a == null || a.isFinishing() || a.isDestroyed()) {
																return;
															}
															// Reads the progress entry from the store again
															// instead of the cached userCompetition field, and
															// toggles the collect button and progress bar from
															// it.
															setupDataBasedViews(core.competitionStore.competitionProgresses.get(competitionInstance.instanceId));

															// updateView runs only after the game state request
															// returns, and it replaces the timer manager.
															core.competitionManager.getCompetitionGameState(new BaseFragment.ProgressCallback<JSONObject>(getBaseActivity()) {
																@Override
																protected void onResult(JSONObject result) throws RemoteClient.FriendlyException {
																	Activity a = getActivity();
																	if (a == null || a.isFinishing() || a.isDestroyed()) {
																		return;
																	}
																	updateView();
																}
															});
														}
													});
										}
									},
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									}, "Hold up!");
						} else {
							// This path runs the same success sequence as the confirmed one:
							// toast, row refresh from the store, game state fetch, then
							// updateView.
							core.competitionManager.collectRewards(competitionInstance.instanceId, userCompetition.participantId, userCompetition.uncollectedLevels.get(0), false,
									new BaseFragment.ProgressCallback<JSONArray>(getBaseActivity(),"Loading...") {
										@Override
										protected void onResult(JSONArray result) throws RemoteClient.FriendlyException {
											ActivityUtils.makeFragmentToast(getActivity(), ATAApplication.sharedApplication.getApplicationContext(),"Rewards Collected Successfully", 0).show();
											Activity a = getActivity();
											if (a == null || a.isFinishing() || a.isDestroyed()) {
												return;
											}
											setupDataBasedViews(core.competitionStore.competitionProgresses.get(competitionInstance.instanceId));

											core.competitionManager.getCompetitionGameState(new BaseFragment.ProgressCallback<JSONObject>(getBaseActivity()) {
												@Override
												protected void onResult(JSONObject result) throws RemoteClient.FriendlyException {
													Activity a = getActivity();
													if (a == null || a.isFinishing() || a.isDestroyed()) {
														return;
													}
													updateView();
												}
											});
										}
									});
						}
					}
				}
			});

			// Tapping anywhere on the row opens the competition screen for this instance.
			setItemViewOnClickListener(competitionInstance, getContext());

			final Competition competitionTemplate = core.techTree.getCompetition(competitionInstance.competitionId);
			LayoutInflater inflater = (LayoutInflater) ATAApplication.sharedApplication.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each progress reward gets an equal fraction of the bar; for example, 4 rewards give
			// 1/4 = 0.25. The list was filled by the base binding.
			final double evenSpacePercent = 1d / (double) progressRewards.size();

			// Up to API 23, the positions for the progressBar breakpoints are calculated
			// after the layout is done and the progress bar has been measured.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				ViewTreeObserver viewTreeObserver = progressBar.getViewTreeObserver();
				if (viewTreeObserver.isAlive()) {
					viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// The listener removes itself on its first call, so breakpoints are
							// placed only once per setup.
							progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							CompetitionUtils.setupProgressBarBreakpoints(progressBar, getBaseActivity(), userCompetition,
									competitionTemplate, progressRewards, competitionBreakpoints, inflater, evenSpacePercent, COMPETITION_PROGRESS_BAR_BREAKPOINT_OFFSET);
						}
					});
				}
			} else {
				// Setup was posted from onBindViewHolder on these versions, so breakpoints are
				// placed straight away.
				CompetitionUtils.setupProgressBarBreakpoints(progressBar, getBaseActivity(), userCompetition,
						competitionTemplate, progressRewards, competitionBreakpoints, inflater, evenSpacePercent, COMPETITION_PROGRESS_BAR_BREAKPOINT_OFFSET);
			}
		}

		public void setupDataBasedViews(UserCompetition userCompetition) {
			// This is the same timer text refresh that tick performs, so the text is correct even
			// before the first tick.
			CompetitionUtils.adjustTimerTextView(competitionInstance, userCompetition, timerText, true);
			// Setup the viewholder based on whether there are rewards to collect or not.
			if (userCompetition.uncollectedLevels.size() > 0) {
				// INVISIBLE keeps the progress frame and points text in the layout, while GONE on
				// the button in the other branch removes it from layout.
				progressBarFrameAndButton.setVisibility(View.INVISIBLE);
				pointsText.setVisibility(View.INVISIBLE);
				collectRewards.setVisibility(View.VISIBLE);
			} else {
				progressBarFrameAndButton.setVisibility(View.VISIBLE);
				pointsText.setVisibility(View.VISIBLE);
				collectRewards.setVisibility(View.GONE);
			}
		}

		public void setupDataObjects(CompetitionInstance competitionInstance) {
			this.competitionInstance = competitionInstance;
			// This is null if the store has no progress for this instance id.
			this.userCompetition = core.competitionStore.competitionProgresses.get(competitionInstance.instanceId);
		}

		@Override
		public void tick() {
			CompetitionUtils.adjustTimerTextView(competitionInstance, userCompetition, timerText, true);
		}
	}
}
