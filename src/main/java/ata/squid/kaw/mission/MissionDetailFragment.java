/*
 * Shows a mission's details in a dialog and lets the player attempt it. The mission travels as a
 * JSON string in the fragment arguments and is parsed lazily in onStart, which then fills the
 * title, description, average reward, difficulty text and colour, image and mastery bar. A click
 * on the attempt button calls the mission manager. Its result updates mastery, opens a result
 * dialog that receives every listener registered through addListener, and requests a fresh
 * difficulty for this mission. The attempt button is disabled while an attempt is running and, if
 * the manager's mission list is empty, until that list loads.
 */
package ata.squid.kaw.mission;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.core.meta.Model;
import ata.core.util.DebugLog;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.mission.MissionResultCommonFragment;
import ata.squid.common.mission.MissionResultListener;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.mission.Mission;
import ata.squid.core.models.mission.MissionResult;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class MissionDetailFragment extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Argument key holding the mission in its string form, which onStart parses back as JSON.
     */
    static final String ARG_MISSION = "mission";

    public ImageView image;
    public TextView title;
    public TextView description;
    public TextView reward;
    public TextView difficulty;
    public TextView mastery;
    public ProgressBar masteryBar;
    public ImageButton attemptButton;

    /**
     * Parsed from the arguments on the first onStart and kept afterwards; attempt results change
     * its mastery and difficulty in place.
     */
    private Mission mission = null;
    /**
     * These listeners are never called here; each one is handed to every result dialog this
     * fragment opens.
     */
    protected List<MissionResultListener> listeners = Lists.newArrayList();

    public static MissionDetailFragment newInstance(Mission mission) {
        Bundle arguments = new Bundle();
        // mission.toString() must produce JSON that Model.create can read back in onStart,
        // otherwise the detail views stay unfilled.
        arguments.putString(ARG_MISSION, mission.toString());
        MissionDetailFragment fragment = new MissionDetailFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    public void addListener(MissionResultListener missionResultListener) {
        listeners.add(missionResultListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mission_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        image = view.findViewById(R.id.mission_image);
        title = view.findViewById(R.id.mission_title);
        description = view.findViewById(R.id.mission_description);
        reward = view.findViewById(R.id.mission_reward);
        difficulty = view.findViewById(R.id.mission_difficulty);
        mastery = view.findViewById(R.id.mission_mastery);
        masteryBar = view.findViewById(R.id.mission_masterybar);
        attemptButton = view.findViewById(R.id.mission_attempt);
        attemptButton.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle arguments = getArguments();
        // Parses only while the field is still null, so a mission parsed earlier is reused on
        // later onStart calls.
        if (mission == null && arguments != null) {
            try {
                mission = Model.create(Mission.class, new JSONObject(arguments.getString(ARG_MISSION)));
            } catch (Exception e) {
                DebugLog.e("Failed to read mission json: " + mission, e);
            }
        }
        // When the arguments are missing or parsing failed, the views keep their layout defaults.
        if (mission == null) return;

        title.setText(mission.title);
        description.setText(mission.description);
        // Shows the midpoint of the reward range, e.g. a minimum of 100 and a maximum of 300
        // display 200.
        reward.setText(TunaUtility.formatDecimal((mission.maxReward + mission.minReward)/2));

        difficulty.setText(Mission.Difficulty.fromLevel(mission.difficulty).description);
        // Difficulty levels start at 1 while the colour array starts at 0, so level 1 reads index
        // 0; black is the fallback when that entry has no colour.
        difficulty.setTextColor(getResources().obtainTypedArray(R.array.difficulty_colors)
                .getColor(mission.difficulty-1, Color.rgb(0, 0, 0)));

        image.setImageResource(mission.getMissionImage());
        int bgColor = getResources().obtainTypedArray(R.array.difficulty_colors)
                .getColor(mission.difficulty-1, Color.argb(0, 0, 0, 0));
        // Swaps the alpha byte of the colour for 0x33, e.g. opaque 0xFF336699 becomes 0x00336699
        // and then 0x33336699, a faint tint behind the image.
        bgColor -= 0xff000000; // remove alpha component
        bgColor |= 0x33000000; // set alpha to 0x33
        image.setBackgroundColor(bgColor);

        masteryBar.setMax(100);
        masteryBar.setProgress(mission.mastery);
        mastery.setText(mission.mastery + "% mastery");

        // keep attempts disabled until the mission list has been loaded
        if (core.missionManager != null && core.missionManager.getMissionList().size() == 0) {
            attemptButton.setEnabled(false);
            // The button is turned back on from the UI callback once getList delivers its result.
            core.missionManager.getList(Objects.requireNonNull(getBaseActivity()).new UICallback<ImmutableList<Mission>>() {
                @Override
                protected void onResult(ImmutableList<Mission> result) {
                    attemptButton.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Disabled before the request so repeated taps cannot start a second attempt; onComplete
        // enables it again.
        attemptButton.setEnabled(false);
        int missionId = mission.id;
        core.missionManager.attempt(missionId,
                Objects.requireNonNull(getBaseActivity()).new ProgressCallbackPointsStoreFailure<MissionResult>(getString(R.string.mission_diong_missiong)) {
            @Override
            protected void onResult(MissionResult result) {
                // guard if the fragment is no longer attached
                if (!isAdded()) {
                    return;
                }
                // The result's mastery replaces the stored value, and the bar and label are
                // redrawn the same way as in onStart.
                mission.mastery = result.mastery;
                masteryBar.setMax(100);
                masteryBar.setProgress(mission.mastery);
                mastery.setText(mission.mastery + "% mastery");

                // Copies this fragment's listeners onto the result dialog so that they learn the
                // outcome from it.
                MissionResultCommonFragment missionResultDialog = MissionResultFragment.newInstance(result);
                for (MissionResultListener listener : listeners) {
                    missionResultDialog.addListener(listener);
                }
                try {
                    // show commits a fragment transaction, which throws IllegalStateException once
                    // the activity has saved its state; the dialog is then skipped, but the
                    // difficulty refresh below still runs.
                    missionResultDialog.show(getFragmentManager(),
                            MissionResultFragment.class.getName());
                } catch (IllegalStateException ise) {
                    // ignored
                }

                updateMissionDifficulty();
            }

            @Override
            protected void onComplete() {
                super.onComplete();
                attemptButton.setEnabled(true);
            }
        });
    }

    /**
     * Requests a map from mission id to difficulty level and applies this mission's entry,
     * changing only the difficulty text; the colours set in onStart stay as they were.
     */
    private void updateMissionDifficulty() {
        core.missionManager.getDifficulty(Objects.requireNonNull(getBaseActivity()).new UICallback<ImmutableMap<Integer, Integer>>() {
            @Override
            public void onResult(ImmutableMap<Integer, Integer> result) {
                // Looks up this mission by id and stores the new level, which then selects the
                // difficulty description.
                mission.difficulty = result.get(mission.id);
                difficulty.setText(Mission.Difficulty.fromLevel(mission.difficulty).description);
            }
        });
    }
}
