/*
 * Base fragment whose whole view is one RecyclerView with a vertical LinearLayoutManager;
 * subclasses choose the competitions shown through getCompetitionListAdapter. Each updateView
 * installs a fresh adapter and registers storeChanged on the competition store again, and store
 * updates call updateView back on the UI thread.
 */
package ata.squid.kaw.competition.competition_lists;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseFragment;
import ata.squid.core.stores.CompetitionStore;

/**
 * One tab of CompetitionActivity: a list of the store's competitions of one kind, rebuilt from the
 * store on each update and whenever the competition poll changes the store.
 */
public abstract class CompetitionListFragment extends BaseFragment {

	RecyclerView list;

	/**
	 * Updates may arrive off the main thread, so the rebuild is posted with runOnUiThread; a null
	 * activity means the fragment is detached and the update is dropped.
	 */
	private final Observes<CompetitionStore> storeChanged = new Observes<CompetitionStore>() {
		@Override
		public void onUpdate(CompetitionStore store, Object data) {
			Activity a = getActivity();
			if (a != null) {
				a.runOnUiThread(() -> {
					// list is only set in onCreateView, so without this check a posted task could
					// reach setAdapter on a null list.
					if (isViewCreated) {
						updateView();
					}
				});
			}
		}

		@Override
		public void onFailure(RemoteClient.Failure reason) {
		}
	};

	public abstract CompetitionListAdapter<CompetitionListItemViewHolder> getCompetitionListAdapter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new RecyclerView(inflater.getContext());
		list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
		return list;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pages the pager builds get their view before they resume, when observe is ignored.
		observe(core.competitionStore, storeChanged);
	}

	@Override
	public void updateView() {
		super.updateView();
		// A new adapter per update rebinds every row from the store's current contents.
		list.setAdapter(getCompetitionListAdapter());
		observe(core.competitionStore, storeChanged);
	}
}
