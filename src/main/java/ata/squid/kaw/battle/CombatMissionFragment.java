/*
 * Shows the player's combat missions in a grid, with a loading view, an empty view and an unlock
 * hint, and reloads them whenever updateView runs. refresh asks missionManager for the unlock hint
 * and for the mission list, and updateMissionList installs a fresh MissionAdapter once the list
 * arrives. Tapping a cell opens a MissionDetailFragment with this fragment registered as its
 * listener. onMissionResult then passes each outcome to the current adapter, which updates mastery
 * in place and reloads everything only when a mission was unlocked.
 */
package ata.squid.kaw.battle;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.squid.common.BaseFragment;
import ata.squid.common.mission.MissionResultListener;
import ata.squid.core.models.mission.Mission;
import ata.squid.core.models.mission.MissionResult;
import ata.squid.kaw.R;
import ata.squid.kaw.mission.MissionDetailFragment;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class CombatMissionFragment extends BaseFragment implements MissionResultListener {
    private GridView missionGrid;

    private View missionNotFoundView;

    private View missionLoading;

    MissionAdapter adapter;

    public TextView missionUnlockHint;

    /**
     * Fills missionUnlockHint asynchronously with the text missionManager returns, so onCreateView
     * must already have created that view.
     */
    private void getUnlockHint() {
        this.core.missionManager.getUnlockHint(new UICallback<String>(getBaseActivity()) {
            @Override
            protected void onResult(String result) {
                missionUnlockHint.setText(result);
            }
        });
    }

    public static CombatMissionFragment newInstance() {
        CombatMissionFragment f = new CombatMissionFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mission_grid, container, false);

        missionGrid = (GridView) v.findViewById(R.id.mission_grid);
        missionNotFoundView = v.findViewById(R.id.mission_not_found);
        missionLoading = v.findViewById(R.id.mission_loading);
        missionUnlockHint = (TextView) v.findViewById(R.id.mission_unlock_hint);

        return v;
    }

    /**
     * Called from updateView and after an unlock; it shows the loading view first, then issues the
     * hint request and the list request without waiting on either.
     */
    private void refresh() {
        showLoading();

        getUnlockHint();
        this.core.missionManager.getList(new UICallback<ImmutableList<Mission>>(getBaseActivity()) {
            @Override
            protected void onResult(ImmutableList<Mission> result) {
                // The callback's own argument is not used; the grid is built from the list
                // missionManager holds once the call has completed.
                ImmutableList<Mission> missionList = CombatMissionFragment.this.core.missionManager.getMissionList();
                updateMissionList(missionList);
            }
        });
    }

    private void showLoading() {
        missionLoading.setVisibility(View.VISIBLE);
        missionNotFoundView.setVisibility(View.GONE);
    }

    /**
     * A null or empty list hides the loading view and shows the not-found view, and the grid stays
     * visible in both branches. A non-empty list gets a new adapter every time, and that adapter
     * replaces the one onMissionResult writes to.
     */
    private void updateMissionList(final ImmutableList<Mission> missions) {
        if (missions != null && missions.size() > 0) {
            missionGrid.setAdapter(adapter = new MissionAdapter(missions));
            missionNotFoundView.setVisibility(View.GONE);
            missionLoading.setVisibility(View.GONE);
            missionGrid.setVisibility(View.VISIBLE);
        } else {
            missionLoading.setVisibility(View.GONE);
            missionNotFoundView.setVisibility(View.VISIBLE);
            missionGrid.setVisibility(View.VISIBLE);
        }
    }

    class MissionAdapter extends BaseAdapter {
        private final ImmutableList<Mission> missions;

        public MissionAdapter(List<Mission> missions) {
            // Copying keeps this adapter's list fixed even if the caller's list changes, but the
            // Mission objects are shared, which is how the mastery writes in updateFromResult
            // reach the drawn cells.
            this.missions = ImmutableList.copyOf(missions);
        }

        @Override
        public int getCount() {
            return missions.size();
        }

        @Override
        public Mission getItem(int position) {
            return missions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Recycled cells are reused, so every field below is set on each call rather than only
            // when a cell is inflated.
            if (v == null)
                v = getLayoutInflater().inflate(R.layout.mission_grid_item, parent, false);

            final Mission mission = getItem(position);

            TextView missionTitle = (TextView)v.findViewById(R.id.mission_grid_title);
            missionTitle.setText(mission.title);

            ImageView missionImage = (ImageView)v.findViewById(R.id.mission_grid_image);
            missionImage.setImageResource(mission.getMissionImage());

            TypedArray difficultyArray = getResources().obtainTypedArray(R.array.difficulty_colors);
            // difficulty is 1-based, so difficulty 1 reads index 0 of difficulty_colors; a missing
            // color falls back to fully transparent.
            int difficultyColor = difficultyArray.getColor(mission.difficulty - 1, Color.argb(0x0, 0x0, 0x0, 0x0));

            //specify an opacity
            final int color = difficultyColor - 0xFF000000 | 0x33000000;

            // Subtraction binds tighter than OR, so an opaque 0xFFAA0000 becomes 0x00AA0000 and
            // then 0x33AA0000, which is the same hue at alpha 0x33 behind the image.
            v.findViewById(R.id.mission_grid_image).setBackgroundColor(color);

            ProgressBar mbar = (ProgressBar) v.findViewById(R.id.marketplace_masterybar);
            mbar.setMax(100);
            mbar.setProgress(mission.mastery);
            // Full mastery draws as a full secondary bar with an empty primary bar, so 100 looks
            // different from 1 to 99; zero mastery hides the bar entirely.
            if (mission.mastery == 100){
                mbar.setProgress(0);
                mbar.setSecondaryProgress(100);
            }else{
                mbar.setSecondaryProgress(0);
            }
            if (mission.mastery == 0){
                mbar.setVisibility(View.GONE);
            } else {
                mbar.setVisibility(View.VISIBLE);
            }

            // mission is final, so this listener opens the detail for the item bound in this call
            // even after the cell is recycled.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewMissionDetail(mission);
                }
            });

            return v;
        }

        /**
         * Updates the first mission whose id matches and redraws the grid. When the result carries
         * an unlock message, the whole list and the hint are reloaded through refresh, which
         * replaces this adapter.
         */
        public void updateFromResult(MissionResult result) {
            for (Mission m : missions) {
                if (m.id == result.missionId) {
                    m.mastery = result.mastery;
                    break;
                }
            }
            notifyDataSetChanged();
            if (result.missionUnlockMessage != null) {
                refresh();
            }
        }
    }

    @Override
    public void updateView() {
        super.updateView();
        refresh();
    }

    private void viewMissionDetail(Mission mission) {
        MissionDetailFragment detailFragment = MissionDetailFragment.newInstance(mission);
        // Registers this fragment as the dialog's MissionResultListener, the route by which
        // onMissionResult can receive outcomes.
        detailFragment.addListener(this);
        detailFragment.show(getChildFragmentManager(), MissionDetailFragment.class.getName());
    }

    @Override
    public void onMissionDismiss() {

    }

    @Override
    public void onMissionResult(MissionResult result) {
        // Writes into whichever adapter updateMissionList installed last.
        adapter.updateFromResult(result);
    }
}
