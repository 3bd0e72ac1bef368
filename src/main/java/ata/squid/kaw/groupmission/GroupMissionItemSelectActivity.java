/*
 * Item picker for group missions: it reads the chosen CustomAction from the intent and returns the
 * selected item ids together with every extra it was started with.
 */
package ata.squid.kaw.groupmission;

import android.content.Intent;
import android.widget.ImageButton;

import ata.common.ActivityUtils;
import ata.squid.common.groupmission.GroupMissionStatusCommonActivity;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.kaw.R;
import ata.squid.kaw.fight.ItemSelectActivity;

public class GroupMissionItemSelectActivity extends ItemSelectActivity {
    private GroupMissionTarget.CustomAction action;

    @Override
    protected Intent generateResult(int[] itemIds) {
        Intent result = ActivityUtils.appIntent(GroupMissionStatusCommonActivity.class);
        // Copying the incoming extras keeps the instance id and the action in the result.
        result.putExtras(getIntent().getExtras());
        result.putExtra("item_ids", itemIds);
        return result;
    }

    @Override
    protected void onLogin() {
        setContentView(R.layout.item_select);
        setTitle(R.string.group_mission_item_selection_title);

        Intent i = getIntent();
        // Expected in the launching intent; the check below and useSpyStats both read its
        // urlElement.
        action = (GroupMissionTarget.CustomAction) i.getSerializableExtra("action");

        setupUserItems(
                i.getBooleanExtra("use_attack_item", false),
                i.getBooleanExtra("use_spy_attack_item", false),
                i.getBooleanExtra("use_any_defense_item", false));

        // Can't auto select in gm item_action
        if (action.urlElement.equals("item_action")) {
            final ImageButton selectAll = (ImageButton) findViewById(R.id.item_select_select_all);
            selectAll.setEnabled(false);
        }
    }

    @Override
    protected boolean useSpyStats() {
        // Spy stats apply to every action except attack.
        return !action.urlElement.equals("attack");
    }
}
