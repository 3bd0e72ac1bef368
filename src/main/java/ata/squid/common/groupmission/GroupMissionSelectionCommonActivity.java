/*
 * Shows a guild's group missions grouped by series and lets the player request a mission or
 * forfeit the running one. updateProfileView fetches the series list, then fires one mission
 * request per series. Each reply adds an entry to the shared groupMissions map, and once the map's
 * size equals the series count the progress dialog closes and updateGroupMissions rebuilds the
 * list. Subclasses build the series and mission view controllers, and those inner classes read the
 * same groupMissions map to fill their rows.
 */
package ata.squid.common.groupmission;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.guild.BaseGuildActivity;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.models.groupmission.GroupMission;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildProfile;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class GroupMissionSelectionCommonActivity extends BaseGuildActivity {

    @Injector.InjectView(R.id.group_mission_list)
    public ViewGroup groupMissionList;

    /**
     * Series in the order the server returned them; updateGroupMissions draws rows in this order.
     */
    private final List<GroupMission.GroupMissionSeries> groupMissionSeries = new ArrayList<GroupMission.GroupMissionSeries>();
    /**
     * Missions keyed by series id. Its size is compared with the series list to tell when every
     * per-series reply has arrived.
     */
    private final Map<Integer, List<GroupMission>> groupMissions = new TreeMap<Integer, List<GroupMission>>();

    /**
     * True only when the guild profile is loaded and the guild has no war, no pending war request
     * and no active mission instance.
     */
    boolean allowToStart() {
        Guild guild = guildProfile.guild;

        return guild != null &&
                guild.war == null &&
                guild.warRequest == null &&
                guild.instance == null;
    }

    /**
     * Forfeits the guild's current instance by its id, so guild.instance must be set when the
     * dialog is confirmed; onRequestGroupMission only routes here after checking that. On success
     * the guild profile and the instance list are both reloaded so the screen reflects the
     * forfeit.
     */
    protected void onForfeitGroupMission(final GroupMission groupMission) {
        String alertMessage = getString(R.string.group_mission_surrender_alert);
        final String prompt = getString(R.string.group_mission_forfeiting);

        ActivityUtils.showConfirmationDialog(this, alertMessage,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Guild guild = guildProfile.guild;
                        core.groupMissionManager.instanceForfeit(guild.instance.id, new BaseActivity.ProgressCallback<Void>(prompt) {
                            @Override
                            protected void onResult(Void result) throws RemoteClient.FriendlyException {
                                guildProfile.loadFromServer();
                                core.groupMissionManager.reloadGroupMissionInstances();
                            }
                        });
                    }
                });
    }

    protected void onRequestGroupMission(final GroupMission groupMission) {
        Guild guild = guildProfile.guild;
        if (guild != null) {
            GroupMissionInstance instance = guild.instance;
            // Tapping the mission the guild is already running becomes a forfeit prompt instead of
            // a new request.
            if (instance != null && instance.groupMissionId == groupMission.id) {
                onForfeitGroupMission(groupMission);
                return;
            }
        }

        View.OnClickListener confirmListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // On success this only shows a confirmation alert naming the mission; it does not
                // reload the guild profile.
                core.groupMissionManager.instanceRequest(1, guildId, groupMission.id,
                        new BaseActivity.ProgressCallback(ActivityUtils.tr(R.string.gm_engaging)) {

                            @Override
                            protected void onResult(Object result) throws RemoteClient.FriendlyException {
                                ActivityUtils.showAlertDialog(GroupMissionSelectionCommonActivity.this,
                                        ActivityUtils.tr(R.string.gm_confirmed, groupMission.title));
                            }
                        });

            }
        };

        ActivityUtils.showConfirmationDialog(this,
                ActivityUtils.tr(R.string.gm_confirmation, groupMission.title), confirmListener);
    }

    @Override
    protected void renderContentView() {
        setContentViewWithChatShell(R.layout.group_missions);

        setTitle(R.string.group_mission_title);
    }

    protected void updateGroupMissions() {
        // Cleared first so repeated calls replace the rows rather than appending duplicates.
        groupMissionList.removeAllViews();
        for (GroupMission.GroupMissionSeries series : groupMissionSeries) {
            // Only series of type 1 get a row. Other series still count toward the completion
            // check in updateProfileView.
            if (series.type == 1)
                createSeriesViewController(groupMissionList).updateWithSeries(series);
        }
    }

    @Override
    protected void updateProfileView(GuildProfile guildProfile) {

        // Cached path: when series and missions are already loaded and complete, for example 3
        // series with 3 map entries, the list is redrawn without any network calls.
        if (groupMissionSeries.size() > 0 &&
            groupMissions.size() > 0 &&
            groupMissions.size() == groupMissionSeries.size()) {
            updateGroupMissions();

            return;
        }

        // Cancelling the loading dialog closes the whole activity.
        final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(this,
                getString(R.string.group_mission_loading), true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        GroupMissionSelectionCommonActivity.this.finish();
                    }
                });

        core.groupMissionManager.getSeries(1, new BaseActivity.UICallback<ImmutableList<GroupMission.GroupMissionSeries>>() {
            @Override
            protected void onResult(ImmutableList<GroupMission.GroupMissionSeries> result) throws RemoteClient.FriendlyException {

                // An empty series list hides the dialog and leaves both caches as they were, so
                // the screen may stay empty.
                if (result.size() == 0) {
                    ActivityUtils.hideProgressDialog(dialog);
                    return;
                }

                // Both caches are cleared before refilling, so entries from an earlier partial
                // load cannot make the count match too early.
                groupMissionSeries.clear();
                groupMissions.clear();

                for (int i = 0; i < result.size(); ++i) {
                    final GroupMission.GroupMissionSeries series = result.get(i);
                    groupMissionSeries.add(series);

                    // Captured as a final local so each callback stores its missions under its own
                    // series id.
                    final int seriesId = series.series;
                    core.groupMissionManager.getSeriesMissions(1, guildId, seriesId, new RemoteClient.Callback<ImmutableList<GroupMission>>() {

                        @Override
                        public void onFailure(RemoteClient.Failure failure) {
                            // A failed request stores an empty list so the count can still reach
                            // the series total. Without it the dialog would never close, and that
                            // series would show no missions.
                            onSeriesMissionLoaded(new ImmutableList.Builder<GroupMission>().build());
                        }

                        protected void onSeriesMissionLoaded(ImmutableList<GroupMission> missions) {
                            // The put is guarded by the activity's lock. The size check that
                            // follows runs outside the lock.
                            synchronized(GroupMissionSelectionCommonActivity.this) {
                                groupMissions.put(seriesId, missions);
                            }

                            // With 3 series, the third reply to arrive, in any order, makes the
                            // size 3; the dialog is hidden and the list is drawn once.
                            if (groupMissions.size() == groupMissionSeries.size()) {
                                ActivityUtils.hideProgressDialog(dialog);
                                updateGroupMissions();
                            }
                        }

                        @Override
                        public void onSuccess(ImmutableList<GroupMission> result) throws RemoteClient.FriendlyException {
                            onSeriesMissionLoaded(result);
                        }
                    });

                }
            }
        });
    }

    protected abstract MissionSeriesViewController createSeriesViewController(ViewGroup groupMissionList);

    protected abstract MissionViewController createMissionViewController(ViewGroup missions);

    public abstract class MissionSeriesViewController extends Injector.InjectorViewController {

        @Injector.InjectView(R.id.gm_avatar)
        public ImageView avatar;

        @Injector.InjectView(R.id.gm_missions)
        public ViewGroup missionsInSeries;

        public MissionSeriesViewController(ViewGroup parent, int resourceId,
                Class<? extends MissionSeriesViewController> viewholderType) {
            super(parent, resourceId, viewholderType);
        }

        public void updateWithSeries(final GroupMission.GroupMissionSeries series) {
            missionsInSeries.removeAllViews();
            // Expects a map entry for this series id. updateGroupMissions only runs once every
            // series has one, including the empty lists stored on failure.
            for (GroupMission mission: groupMissions.get(series.series)) {
                createMissionViewController(missionsInSeries).updateWithMission(mission);
            }
        }

    }

    public abstract class MissionViewController extends Injector.InjectorViewController {

        @Injector.InjectView(R.id.gm_title)
        public TextView title;

        @Injector.InjectView(R.id.gm_description)
        public TextView description;

        @Injector.InjectView(R.id.gm_engage_button)
        public View engageButton;

        @Injector.InjectView(R.id.gm_duration)
        public TextView duration;

        public MissionViewController(ViewGroup parent, int resourceId,
                Class<? extends MissionViewController> viewholderType) {
            super(parent, resourceId, viewholderType);
        }

        public void updateWithMission(final GroupMission mission) {
            title.setText(mission.title);
            // duration is stored in hours
            duration.setText(Utility.formatDuration(mission.duration * 3600));
            // The engage button follows the mission's enabled flag. The description view is not
            // filled here.
            engageButton.setEnabled(mission.enabled);
        }

    }

}
