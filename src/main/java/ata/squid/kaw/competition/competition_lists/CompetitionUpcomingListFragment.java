/*
 * Shows the upcoming competitions from core.competitionStore as a list where each row counts down
 * to its competition's start. The adapter is built over getUpcomingCompetitions(), inflates
 * competition_list_item rows, and passes each bound row its CompetitionInstance. Each row looks up
 * the user's progress entry and hides the progress and rewards controls. It then subscribes itself
 * to the fragment's shared CompetitionTimerManager so that tick() keeps its timer text current.
 * updateView replaces that manager, so rows bound after the call subscribe to the new one.
 */
package ata.squid.kaw.competition.competition_lists;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ata.squid.common.competition.CompetitionUtils;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.competition.UserCompetition;
import ata.squid.kaw.R;
import ata.squid.kaw.competition.CompetitionTimerManager;
import ata.squid.kaw.competition.TimerSubscriber;

import java.util.List;

public class CompetitionUpcomingListFragment extends CompetitionListFragment {

    /**
     * Shared by every row holder in this fragment; each holder reaches it through the enclosing
     * fragment when its setup runs and registers itself there.
     */
    CompetitionTimerManager timerManager;

    public static CompetitionListFragment newInstance() {
        CompetitionUpcomingListFragment fragment = new CompetitionUpcomingListFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public CompetitionListAdapter<CompetitionListItemViewHolder> getCompetitionListAdapter() {
        return new UpcomingCompetitionListAdapter(core.competitionStore.getUpcomingCompetitions());
    }

    @Override
    public void updateView() {
        super.updateView();

        // Created only after super.updateView returns. Each call drops the previous manager
        // reference, and holders set up from then on subscribe to the new manager.
        timerManager = new CompetitionTimerManager();
    }

    class UpcomingCompetitionListAdapter extends CompetitionListAdapter<CompetitionListItemViewHolder> {

        public UpcomingCompetitionListAdapter(List<CompetitionInstance> list) {
            super(list);
        }

        @Override
        public void onBindViewHolder(CompetitionListItemViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            ((CompetitionUpcomingItemViewHolder)holder).setup(competitionInstances.get(position));
        }

        @Override
        public CompetitionListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.competition_list_item, parent, false);
            return new CompetitionUpcomingItemViewHolder(view);
        }
     }

    public class CompetitionUpcomingItemViewHolder extends CompetitionListItemViewHolder implements TimerSubscriber {

        CompetitionInstance competitionInstance;
        UserCompetition userCompetition;

        public CompetitionUpcomingItemViewHolder(View itemView) { super(itemView); }

        public void setup(CompetitionInstance competitionInstance) {
            progressBarFrame.setVisibility(View.GONE);
            collectRewards.setVisibility(View.GONE);
            pointsText.setText("Competition has not started yet");
            timerText.setText("Starts in 99:99:99");

            setupDataObjects(competitionInstance);

            // Runs one tick right away so the timer text is recomputed at bind time rather than
            // waiting for the first timer event from the manager.
            tick();

            timerManager.addSubscriber(this);

            setItemViewOnClickListener(competitionInstance, getContext());
        }

        public void setupDataObjects(CompetitionInstance competitionInstance) {
            // Progress is looked up by the instance's instanceId in competitionProgresses, and
            // both values are kept on the holder for every later tick.
            userCompetition = core.competitionStore.competitionProgresses.get(competitionInstance.instanceId);
            this.competitionInstance = competitionInstance;
        }

        @Override
        public void tick() {
            // Runs at bind time and again on each timer event, reading the instance and progress
            // that setupDataObjects stored.
            CompetitionUtils.adjustTimerTextView(competitionInstance, userCompetition, timerText, true);
        }
    }
}
