/*
 * Shows the outcome of a mission in a dialog without a title. The shared fragment handles the
 * common result views, and this one adds victory or defeat art, a blink on a win, the units lost
 * and the dropped item. newInstance puts the result into the fragment's arguments. Views are
 * looked up in onViewCreated and then filled in onMissionResult.
 */
package ata.squid.kaw.mission;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import ata.squid.common.mission.MissionResultCommonFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.mission.MissionResult;
import ata.squid.kaw.R;

public class MissionResultFragment extends MissionResultCommonFragment {

    public View        droppedItemContainer;
    public ImageView   droppedItem;
    public TextView    missionUnitsLost;

    public static MissionResultCommonFragment newInstance(MissionResult result) {
        Bundle args = new Bundle();
        // Stored under the key "mission_result" in the arguments bundle, so the result is kept if
        // the fragment is recreated.
        args.putParcelable("mission_result", result);
        MissionResultFragment fragment = new MissionResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These lookups come after super, so the base fragment's view setup is already done.
        droppedItemContainer = view.findViewById(R.id.mission_dropped_item_container);
        droppedItem = (ImageView) view.findViewById(R.id.mission_dropped_item);

        missionUnitsLost = (TextView) view.findViewById(R.id.mission_units_lost);
    }

    @Override
    public void onMissionResult(MissionResult result) {
        super.onMissionResult(result);

        if (result.won) {
            missionStatus.setImageResource(R.drawable.fight_result_victory);
            Animation blinkTextAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink_text);
            // One animation instance is shared by all three views so they blink together.
            missionStatus.setAnimation(blinkTextAnimation);
            missionUnitsLost.setAnimation(blinkTextAnimation);
            missionWinnings.setAnimation(blinkTextAnimation);
        }
        else {
            missionStatus.setImageResource(R.drawable.fight_result_defeat);
        }
        missionUnitsLost.setText(TunaUtility.formatDecimal(result.unitsLost));


        // An id of 0 means nothing dropped, so the whole dropped-item area is hidden.
        if (result.droppedItemId != 0) {
            core.mediaStore.fetchItemImage(result.droppedItemId, true, droppedItem);
        }
        else {
            droppedItemContainer.setVisibility(View.GONE);
        }
    }
}
