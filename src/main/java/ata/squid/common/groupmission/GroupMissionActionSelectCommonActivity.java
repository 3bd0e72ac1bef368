/*
 * Shows one panel for each group mission custom action passed in the launching intent and returns
 * the tapped action to the caller. Subclasses decide, through frameForAction and
 * createActionPanel, which container holds each panel and how the panel is built. Tapping a panel
 * ends the activity with the instance id, the graceful_no_effect flag and the chosen action as its
 * result.
 */
package ata.squid.common.groupmission;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.models.groupmission.GroupMissionTarget;

import java.util.List;

public abstract class GroupMissionActionSelectCommonActivity extends BaseActivity {
    /**
     * Values of CustomAction.urlElement that GroupMissionFightDelegate compares against to pick
     * item types and item modifiers.
     */
    public static final String ITEM_ACTION_URL = "item_action";
    public static final String ATTACK_URL = "attack";
    public static final String SCOUT_URL = "scout";
    public static final String STEAL_URL = "steal";
    public static final String ASSASSINATE_URL = "assassinate";
    @Override
    public void onLogin() {
        // The actions extra is the list put there by GroupMissionFightDelegate.fightInstance; if
        // it is absent, no panel is shown.
        List<GroupMissionTarget.CustomAction> actions = (List<GroupMissionTarget.CustomAction>) getIntent().getExtras().get("actions");
        setContentView(R.layout.group_mission_action_select);

        if(actions != null) {
            for (int i = 0; i < actions.size(); i++) {
                GroupMissionTarget.CustomAction action = actions.get(i);
                // Panel i goes into the container the subclass returns for index i.
                this.createActionPanel(frameForAction(i)).updateWithAction(action);
            }
        }
    }

    protected abstract ViewGroup frameForAction(int actionIndex);
    protected abstract ActionPanel createActionPanel(ViewGroup context);

    protected abstract class ActionPanel extends Injector.InjectorViewController implements View.OnClickListener {
        @Injector.InjectView(R.id.gm_action_name) protected TextView name;
        @Injector.InjectView(R.id.gm_action_desc) protected TextView description;
        @Injector.InjectView(R.id.gm_action_icon) protected ImageView icon;
        @Injector.InjectView(R.id.gm_action_select) protected LinearLayout select;
        private GroupMissionTarget.CustomAction action;
        public ActionPanel(ViewGroup context) {
            super(context, R.layout.group_mission_action, ActionPanel.class);
            // The whole panel view is clickable, not only the select control.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Intent resultIntent  = ActivityUtils.appIntent(GroupMissionStatusCommonActivity.class);
            // The instance id and no-effect flag are copied from the launching intent so the
            // caller gets them back along with the choice.
            resultIntent.putExtra("instance_id", getIntent().getExtras().getInt("instance_id"));
            resultIntent.putExtra("graceful_no_effect", getIntent().getExtras().getBoolean("graceful_no_effect"));
            resultIntent.putExtra("action", action);
            setResult(RESULT_OK, resultIntent);
            finish();
        }

        public void updateWithAction(GroupMissionTarget.CustomAction action) {
            name.setText(action.name);
            description.setText(action.description);
            // Stored for onClick, so the panel must be filled before it is tapped.
            this.action = action;
            core.mediaStore.fetchGroupMissionCustomActionImage(action.iconId, icon);
        }
    }
}
