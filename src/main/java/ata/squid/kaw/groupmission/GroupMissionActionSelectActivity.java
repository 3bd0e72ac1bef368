/*
 * Offers five group mission actions and returns the chosen one to the caller. Touching a row
 * highlights it until release. A click on a row finishes the screen with an intent that carries
 * the mission instance id and a CustomAction naming the action.
 */
package ata.squid.kaw.groupmission;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.groupmission.GroupMissionStatusCommonActivity;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.kaw.R;

public class GroupMissionActionSelectActivity extends BaseActivity {
    @Injector.InjectView(R.id.gm_action_attack)
    public View actionAttack;
    @Injector.InjectView(R.id.gm_action_steal)
    public View actionSteal;
    @Injector.InjectView(R.id.gm_action_scout)
    public View actionScout;
    @Injector.InjectView(R.id.gm_action_assassinate)
    public View actionAssassinate;
    @Injector.InjectView(R.id.gm_action_item)
    public View actionItem;

    /**
     * Shared by all five rows; it returns false so each view's own click handling still runs after
     * the highlight changes.
     */
    View.OnTouchListener selectableTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(android.R.drawable.list_selector_background);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                // On release the row gets its resting stripe back: even indexes, such as attack
                // (0) or scout (2), are darkened and odd ones are transparent.
                int idx = getIndex(v);

                if (idx == -1) {
                    v.setBackgroundResource(R.color.transparent);
                } else if (idx % 2 == 0) {
                    v.setBackgroundResource(R.color.darkened_background);
                } else {
                    v.setBackgroundResource(R.color.transparent);
                }
            }

            return false;
        }
    };

    /**
     * Position of a row in the list, from 0 for attack to 4 for item, or -1 for any other view.
     */
    public int getIndex(View v) {
        int idx = -1;

        if (v == actionAttack) {
            idx = 0;
        } else if (v == actionSteal) {
            idx = 1;
        } else if (v == actionScout) {
            idx = 2;
        } else if (v == actionAssassinate) {
            idx = 3;
        } else if (v == actionItem) {
            idx = 4;
        }

        return idx;
    }

    @Override
    public void onLogin() {
        setContentView(R.layout.group_mission_action_select);

        actionAttack.setOnTouchListener(selectableTouch);
        actionSteal.setOnTouchListener(selectableTouch);
        actionScout.setOnTouchListener(selectableTouch);
        actionAssassinate.setOnTouchListener(selectableTouch);
        actionItem.setOnTouchListener(selectableTouch);
    }

    /**
     * Maps the tapped row to its action's URL element; any other view leaves actionUrl null, and
     * nothing happens.
     */
    public void onClick(View v) {
        String actionUrl = null;

        if (v == actionAttack) {
            actionUrl = "attack";
        } else if (v == actionSteal) {
            actionUrl = "steal";
        } else if (v == actionScout) {
            actionUrl = "scout";
        } else if (v == actionAssassinate) {
            actionUrl = "assassinate";
        } else if (v == actionItem) {
            actionUrl = "item_action";
        }

        if (actionUrl != null) {
            Intent result = ActivityUtils.appIntent(GroupMissionStatusCommonActivity.class);
            // The instance id from the incoming extras is passed back unchanged alongside the
            // action.
            Bundle bundle = getIntent().getExtras();
            result.putExtra("instance_id", bundle.getInt("instance_id"));

            GroupMissionTarget.CustomAction ca = new GroupMissionTarget.CustomAction();
            ca.urlElement = actionUrl;
            result.putExtra("action", ca);
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
