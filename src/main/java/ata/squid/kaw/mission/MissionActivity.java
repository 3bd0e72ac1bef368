/*
 * Shows the player's missions as a grid of tiles, each with a title, an image, a border tinted by
 * difficulty and a mastery bar. On login it sets the layout and calls refresh, which shows a
 * spinner and asks the mission manager for both the unlock hint and the mission list. Tapping a
 * tile opens a detail dialog with this activity registered as its listener. When a mission result
 * arrives, the adapter updates that mission's mastery, and a result that carries an unlock message
 * reloads the whole list.
 */
package ata.squid.kaw.mission;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.mission.MissionCommonActivity;
import ata.squid.core.models.mission.Mission;
import ata.squid.core.models.mission.MissionResult;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class MissionActivity extends MissionCommonActivity {

    /**
     * Stays null until a list with at least one mission loads, and each such load replaces it.
     * onMissionResult relies on it already being set.
     */
    MissionAdapter adapter;
    @Injector.InjectView(R.id.mission_loading)
    private View missionLoading;
    @Injector.InjectView(R.id.mission_grid)
    private GridView missionGrid;
    @Injector.InjectView(R.id.mission_not_found)
    private View missionNotFoundView;
    @Injector.InjectView(R.id.mission_unlock_hint)
    public TextView missionUnlockHint;

    @Override
    protected void onLogin() {
        setContentViewWithMiniShell(R.layout.mission_grid, R.drawable.quests_stats_background);
        setTitle(R.string.mission_title);

        refresh();
    }

    @Override
    public void onMissionResult(MissionResult result) {
        adapter.updateFromResult(result);
    }

    @Override
    public void onMissionDismiss() {
    }



    /**
     * The hint request and the list request are separate, so either can finish first. Each one
     * updates only its own views.
     */
    private void refresh() {
        showLoading();
        getUnlockHint();

        core.missionManager.getList(new BaseActivity.UICallback<ImmutableList<Mission>>() {
            @Override
            protected void onResult(final ImmutableList<Mission> missions) {
                // The list passed to the callback goes unused. The grid is built from the
                // manager's current mission list instead.
                final ImmutableList<Mission> missionList = core.missionManager.getMissionList();
                updateMissionList(missionList);
            }
        });
    }

    private void getUnlockHint() {
        core.missionManager.getUnlockHint(new BaseActivity.UICallback<String>() {
            @Override
            protected void onResult(String hint) {
                missionUnlockHint.setText(hint);
            }
        });

    }

    private void showLoading() {
        missionLoading.setVisibility(View.VISIBLE);
        missionNotFoundView.setVisibility(View.GONE);
    }

    private void updateMissionList(ImmutableList<Mission> missions) {
        // A null or empty list hides the spinner and shows the not-found view.
        if (missions != null && missions.size() > 0) {
            adapter = new MissionAdapter(missions);
            missionGrid.setAdapter(adapter);
            missionNotFoundView.setVisibility(View.GONE);
            missionLoading.setVisibility(View.GONE);
            missionGrid.setVisibility(View.VISIBLE);
        }
        else {
            missionLoading.setVisibility(View.GONE);
            missionNotFoundView.setVisibility(View.VISIBLE);
            missionGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The fragment's class name is used as its tag in the fragment manager.
     */
    private void viewMissionDetail(Mission mission) {
        MissionDetailFragment fragment = MissionDetailFragment.newInstance(mission);
        fragment.addListener(this);
        fragment.show(getSupportFragmentManager(), MissionDetailFragment.class.getName());
    }

    class MissionAdapter extends BaseAdapter {

        private final ImmutableList<Mission> missions;

        public MissionAdapter(List<Mission> missions) {
            // The copy holds the same Mission objects, so mastery written in updateFromResult
            // changes those shared instances.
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
            // Every item reports an id of 0.
            return 0;
        }

        /**
         * Only the first mission whose id matches gets its mastery updated. If none match, the
         * grid is still redrawn.
         */
        public void updateFromResult(MissionResult result) {
            for (Mission mission : missions) {
                if (mission.id == result.missionId) {
                    mission.mastery = result.mastery;
                    break;
                }
            }
            notifyDataSetChanged();
            // Newly unlocked missions only appear after a full reload from the manager.
            if (result.missionUnlockMessage != null) {
                refresh();
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup container) {
            // Recycled rows still hold the previous mission's state, which is why every field
            // below is set on both branches.
            if (view == null) {
                view =  getLayoutInflater().inflate(R.layout.mission_grid_item, container, false);
            }

            final Mission mission = getItem(position);
            TextView missionTitle = view.findViewById(R.id.mission_grid_title);
            missionTitle.setText(mission.title);

            ImageView missionImage = view.findViewById(R.id.mission_grid_image);
            missionImage.setImageResource(mission.getMissionImage());

            // Difficulty color with low opacity (#33)
            TypedArray colors = getResources().obtainTypedArray(R.array.difficulty_colors);
            // The difficulty is 1-based, so difficulty 2 reads index 1. A missing entry falls back
            // to fully transparent.
            int missionBorderColor = colors.getColor(mission.difficulty - 1, Color.argb(0, 0, 0, 0));
            // Subtraction binds tighter than OR, so 0xFFAA0000 becomes 0x00AA0000 and then
            // 0x33AA0000, which keeps the colour at about 20% opacity. An input of 0 wraps to
            // 0x01000000 and ends up as 0x33000000.
            missionBorderColor = missionBorderColor - 0xFF000000 | 0x33000000;

            view.findViewById(R.id.mission_grid_image).setBackgroundColor(missionBorderColor);

            ProgressBar masteryBar = view.findViewById(R.id.marketplace_masterybar);
            // Mastery is treated as a percentage from 0 to 100.
            masteryBar.setMax(100);
            masteryBar.setProgress(mission.mastery);
            if (mission.mastery == 100) {
                // Full mastery is shown through the secondary progress
                masteryBar.setProgress(0);
                masteryBar.setSecondaryProgress(100);
            }
            else {
                masteryBar.setSecondaryProgress(0);
            }

            // A mission with no mastery shows no bar at all.
            if (mission.mastery == 0) {
                masteryBar.setVisibility(View.GONE);
            }
            else {
                masteryBar.setVisibility(View.VISIBLE);
            }

            // The listener is set again on each bind, so a recycled row opens the mission it
            // currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewMissionDetail(mission);
                }
            });

            return view;
        }
    }
}
