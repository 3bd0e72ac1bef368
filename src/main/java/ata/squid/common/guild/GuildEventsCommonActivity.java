/*
 * Shows a guild's events in three tabs (group missions, active wars and upcoming wars), each a
 * paged list whose adapter fetches LIMIT items at a time from the guild manager. onLogin sets the
 * layout and title, then calls the subclass's setupTab before the base class's onLogin.
 * updateProfileView calls updateTabs, which reads the tab host's selected index and rebuilds only
 * that tab's list with a fresh adapter that starts with no rows. Each adapter appends every page
 * it receives, advances its page counter, and uses the page's size to decide whether another page
 * may follow.
 */
package ata.squid.common.guild;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.R;
import ata.squid.common.widget.GuildNameTextView;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildWar;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Timer;

public abstract class GuildEventsCommonActivity extends BaseGuildActivity {

    /**
     * updateTabs reads the selected index from here: 0 selects the group mission list, 1 the
     * active war list and 2 the upcoming war list.
     */
    @Injector.InjectView(android.R.id.tabhost)
    protected TabHost tabHost;

    @Injector.InjectView(R.id.guild_event_epic_battles)
    private AmazingListView epicwareventlist;

    @Injector.InjectView(R.id.guild_event_active_war)
    private AmazingListView activewareventlist;

    @Injector.InjectView(R.id.guild_event_upcomming_wars)
    private AmazingListView upcommingwareventlist;

    /**
     * These stay null until updateTabs first runs for their tab, and each later run for that tab
     * replaces the adapter with a new, empty one.
     */
    GuildActiveWarEventAdapter clanActiveWarEventAdapter = null;
    GuildIncomingWarEventAdapter clanIncomingWarEventAdapter = null;
    GuildGroupMissionEventAdapter clanEpicWarEventAdapter = null;

    /**
     * Page size for every request; the offset is page * LIMIT, so page 2 asks for up to 15 items
     * starting at item 30.
     */
    private final int LIMIT = 15;
    /**
     * Holds the index last read by updateTabs.
     */
    private int currentTab = 0;

    /**
     * Each java.util.Timer starts its own background thread when it is constructed; onDestroy
     * cancels all three so those threads end with the activity.
     */
    private final Timer epicWarTimer = new Timer();
    private final Timer incomingWarTimer = new Timer();
    private final Timer activeWarTimer = new Timer();

    @Override
    protected void renderContentView() {}

    @Override
    protected void onDestroy() {
        // The timers are cancelled before the base class tears the activity down.
        epicWarTimer.cancel();
        incomingWarTimer.cancel();
        activeWarTimer.cancel();
        super.onDestroy();
    }

    /**
     * These factory methods are hooks a subclass can override to supply its own adapter;
     * updateTabs always passes null, so the adapter starts empty and fills itself by paging.
     */
    protected GuildActiveWarEventAdapter getActiveWarAdapter(List<GuildWar> activeWars) {
        return (new GuildActiveWarEventAdapter(activeWars));
    }

    protected GuildGroupMissionEventAdapter getGroupMissionAdapter(List<GroupMissionInstance> groupMissions) {
        return (new GuildGroupMissionEventAdapter(groupMissions));
    }

    protected GuildIncomingWarEventAdapter getIncomingWarAdapter(List<GuildWar> incomingWars) {
        return (new GuildIncomingWarEventAdapter(null));
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // The layout and title are set before setupTab runs, and super.onLogin is called only
        // after the tabs are set up.
        setContentViewWithChatShell(R.layout.guild_events);
        setTitle(R.string.guild_events_title);

        setupTab();
        super.onLogin();
    }

    @Override
    protected void updateProfileView(GuildProfile guildProfile) {
        // Each profile update rebuilds the visible tab's list from page zero.
        updateTabs(true);
    }

    protected void updateTabs(boolean forceReload) {
        // Only the selected tab is rebuilt; the other lists keep their previous adapters until
        // their tab is selected and this method runs again.
        currentTab = tabHost.getCurrentTab();
        if (currentTab == 0) {
            // set empty view
            epicwareventlist.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, null),
                    getString(R.string.guild_events_no_group_mission));

            // set loading view
            epicwareventlist.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));

            // populate initial list
            clanEpicWarEventAdapter = getGroupMissionAdapter(null);
            epicwareventlist.setAdapter(clanEpicWarEventAdapter);
            // The new adapter has no rows yet, so it is marked as possibly having more pages,
            // which lets the list ask onNextPageRequested for the first page.
            clanEpicWarEventAdapter.notifyMayHaveMorePages();
        } else if (currentTab == 1) {
            // set empty view
            activewareventlist.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, null),
                    getString(R.string.guild_events_no_active_war));

            // set loading view
            activewareventlist.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));

            clanActiveWarEventAdapter = getActiveWarAdapter(null);
            activewareventlist.setAdapter(clanActiveWarEventAdapter);
            clanActiveWarEventAdapter.notifyMayHaveMorePages();

        } else if (currentTab == 2) {
            // set empty view
            upcommingwareventlist.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, null),
                    getString(R.string.guild_events_no_incoming_war));

            // set loading view
            upcommingwareventlist.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));

            //populate initial list
            clanIncomingWarEventAdapter = getIncomingWarAdapter(null);
            upcommingwareventlist.setAdapter(clanIncomingWarEventAdapter);
            clanIncomingWarEventAdapter.notifyMayHaveMorePages();
        }
    }

    protected abstract void setupTab();

    /**
     * Lists group mission instances; each row shows the mission image, its title and the time left
     * before it ends.
     */
    public class GuildGroupMissionEventAdapter extends AmazingAdapter<GroupMissionViewHolder, GroupMissionInstance> {

        public GuildGroupMissionEventAdapter(List<GroupMissionInstance> groupMissionInstances){
            super(GuildEventsCommonActivity.this, R.layout.guild_events_groupmission_item, GroupMissionViewHolder.class, groupMissionInstances);
        }

        @Override
        protected void onNextPageRequested(int page) {
            // Requests up to LIMIT items starting at page * LIMIT, so page 1 covers items 15
            // through 29.
            core.guildManager.getActiveInstances(LIMIT, page * LIMIT, new UICallback<ImmutableList<GroupMissionInstance>>() {
                @Override
                protected void onResult(ImmutableList<GroupMissionInstance> result) {
                    contentList.addAll(result);
                    // nextPage comes after the append so the next request uses the following
                    // offset, and notifyDataSetChanged then redraws the list with the new rows.
                    nextPage();
                    notifyDataSetChanged();

                    // A full page of 15 may mean more items are waiting; a shorter page, including
                    // an empty one, ends paging, so 7 results stop any further requests.
                    if (result.size() >= LIMIT) {
                        notifyMayHaveMorePages();
                    } else {
                        notifyNoMorePages();
                    }
                }
            });
        }

        @Override
        protected void bindView(int position, final GroupMissionInstance gminstance, View view, ViewGroup parent, final GroupMissionViewHolder viewHolder) {
            core.mediaStore.fetchGroupMissionImage(gminstance.groupMissionId, true, viewHolder.guildGroupMissionAvatar);
            viewHolder.guildGroupMissionTitle.setText(gminstance.groupMissionTitle);

            // Time left is the end date converted to the local clock, minus the current local
            // time; with an end of 1000 and a current time of 1200 it is -200, which shows the
            // finished text.
            final long deadline = core.getLocalTimeFromServerTime(gminstance.endDate) - Utility.getLocalTime();

            if (deadline < 0) {
                viewHolder.guildGroupMissionCountdown.setText(ActivityUtils.tr(R.string.guild_instance_status_desc_finished));
            } else {
                viewHolder.guildGroupMissionCountdown.setText(Utility.formatDHHMMSS((int) deadline) + " left");
            }
        }
    }


    /**
     * Lists upcoming wars; each row shows both guild names, the war's length, the roster lock
     * state and a countdown to the start.
     */
    public class GuildIncomingWarEventAdapter extends AmazingAdapter<IncommingWarViewHolder, GuildWar> {

        public GuildIncomingWarEventAdapter(List<GuildWar> incomingWars){
            super(GuildEventsCommonActivity.this, R.layout.guild_events_upcoming_war_item, IncommingWarViewHolder.class, incomingWars);
        }

        @Override
        protected void onNextPageRequested(int page) {
            // Paging works as in the group mission adapter: the offset is page * LIMIT, and a page
            // shorter than LIMIT ends paging.
            core.guildManager.getIncomingWars(LIMIT, page * LIMIT, new UICallback<ImmutableList<GuildWar>>() {
                @Override
                protected void onResult(ImmutableList<GuildWar> result) {
                    contentList.addAll(result);
                    nextPage();
                    notifyDataSetChanged();

                    if (result.size() >= LIMIT) {
                        notifyMayHaveMorePages();
                    } else {
                        notifyNoMorePages();
                    }
                }
            });
        }

        @Override
        protected void bindView(int position, final GuildWar war, View view, ViewGroup parent,
                                final IncommingWarViewHolder viewHolder) {
            viewHolder.guildNameLeft.setText(war.requestingGuildName);
            viewHolder.guildNameRight.setText(war.acceptingGuildName);

            // The length is the end date minus the start date, narrowed to int before it is
            // formatted.
            int duration = (int) (war.endDate - war.startDate);
            viewHolder.guildWarDurationValue.setText(Utility.formatDuration(duration));
            viewHolder.guildWarDuration.setText(ActivityUtils.tr(R.string.guild_war_duration));

            // An empty string is set, rather than the step being skipped, so that a label left
            // from an earlier binding of this row view is cleared.
            viewHolder.userWarState.setText(war.lockRoster ? ActivityUtils.tr(R.string.guild_war_status_view_locked) : "");

            // Both name views carry the ids of their guilds as well as their names.
            viewHolder.guildNameLeft.setGuildId(war.requestingGuildId);
            viewHolder.guildNameRight.setClickable(true);
            viewHolder.guildNameRight.setGuildId(war.acceptingGuildId);

            // The start date is converted to local time; a negative value shows the "war started"
            // text, and any other value shows the relative time of the start.
            long deadline = core.getLocalTimeFromServerTime(war.startDate);
            if (deadline < 0) {
                viewHolder.guildWarCountdown.setText(ActivityUtils.tr(R.string.guild_war_status_desc_war_started));
            } else {
                viewHolder.guildWarCountdown.setText(TunaUtility.getRelativeTimeString(core.getLocalTimeFromServerTime(war.startDate)));
            }
        }
    }

    /**
     * Lists wars in progress; each row shows both guilds with their net plunder, the roster lock
     * state, a countdown to the end and a button that opens the war's state screen.
     */
    public class GuildActiveWarEventAdapter extends AmazingAdapter<ActiveWarViewHolder, GuildWar> {

        public GuildActiveWarEventAdapter(List<GuildWar> incomingWars){
            super(GuildEventsCommonActivity.this, R.layout.guild_events_active_war_item, ActiveWarViewHolder.class, incomingWars);
        }

        @Override
        protected void onNextPageRequested(int page) {
            // Paging works as in the other two adapters, here against the active wars call.
            core.guildManager.getActiveWars(LIMIT, page * LIMIT, new UICallback<ImmutableList<GuildWar>>() {
                @Override
                protected void onResult(ImmutableList<GuildWar> result) {
                    contentList.addAll(result);
                    nextPage();
                    notifyDataSetChanged();

                    if (result.size() >= LIMIT) {
                        notifyMayHaveMorePages();
                    } else {
                        notifyNoMorePages();
                    }
                }
            });
        }

        @Override
        protected void bindView(int position,
                                final GuildWar war,
                                View view,
                                ViewGroup parent,
                                final ActiveWarViewHolder viewHolder) {
            viewHolder.activeGuildNameLeft.setText(war.requestingGuildName);
            viewHolder.activeGuildNameLeft.setGuildId(war.requestingGuildId);

            viewHolder.activeGuildNameRight.setText(war.acceptingGuildName);
            viewHolder.activeGuildNameRight.setGuildId(war.acceptingGuildId);

            // Both plunder amounts are formatted as decimals and placed into the same value string
            // resource.
            viewHolder.guildPlunderValueLeft.setText(ActivityUtils.tr(R.string.guild_event_value, TunaUtility.formatDecimal(war.requestingGuildPlunder)));
            viewHolder.guildPlunderValueRight.setText(ActivityUtils.tr(R.string.guild_event_value, TunaUtility.formatDecimal(war.acceptingGuildPlunder)));

            viewHolder.guildPlunderTextRight.setText(ActivityUtils.tr(R.string.guild_war_net_plunder));
            viewHolder.guildPlunderTextLeft.setText(ActivityUtils.tr(R.string.guild_war_net_plunder));

            // An empty string clears a lock label left from an earlier binding of this row.
            viewHolder.userActiveWarState.setText(war.lockRoster ? ActivityUtils.tr(R.string.guild_war_status_view_locked) : "");

            // A new listener is set on every bind, replacing any earlier one, so the button always
            // opens the war shown in this row.
            viewHolder.guildViewWarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ActivityUtils.appIntent(GuildWarStateCommonActivity.class);
                    // The accepting guild's id is passed under the key "guild_id".
                    intent.putExtra("guild_id", war.acceptingGuildId);
                    startActivity(intent);
                }
            });

            // The end date is converted to local time; a negative value shows the "war finished"
            // text, and any other value shows the relative time of the end.
            long deadline = core.getLocalTimeFromServerTime(war.endDate);
            if (deadline < 0) {
                viewHolder.guildWarCountdown.setText(ActivityUtils.tr(R.string.guild_war_status_desc_war_finished));
            } else {
                viewHolder.guildWarCountdown.setText(TunaUtility.getRelativeTimeString(core.getLocalTimeFromServerTime(war.endDate)));
            }
        }
    }

    /**
     * Row view holders; Injector fills each field from the row layout by its view id.
     */
    public static class GroupMissionViewHolder {
        @Injector.InjectView(R.id.guild_groupmission_avatar)
        public ImageView guildGroupMissionAvatar;
        @Injector.InjectView(R.id.guild_groupmission_title)
        public TextView guildGroupMissionTitle;
        @Injector.InjectView(R.id.guild_groupmission_countdown)
        public TextView guildGroupMissionCountdown;
        @Injector.InjectView(R.id.guild_item_view_button)
        public View guildViewButton;
    }

    /**
     * Holds the views of an upcoming war row; guildNameLeft and guildNameRight show the requesting
     * guild and the accepting guild.
     */
    public static class IncommingWarViewHolder {
        @Injector.InjectView(R.id.war_guild_left)
        public GuildNameTextView guildNameLeft;
        @Injector.InjectView(R.id.war_guild_right)
        public GuildNameTextView guildNameRight;
        @Injector.InjectView(R.id.guild_war_duration)
        public TextView guildWarDuration;
        @Injector.InjectView(R.id.guild_war_duration_value)
        public TextView guildWarDurationValue;
        @Injector.InjectView(R.id.guild_war_countdown)
        public TextView guildWarCountdown;
        @Injector.InjectView(R.id.war_incomming_avatar)
        public ImageView warIncommingAvatar;
        @Injector.InjectView(R.id.guild_war_state)
        public TextView userWarState;
    }

    /**
     * Holds the views of an active war row, including the button that opens the war's state
     * screen.
     */
    public static class ActiveWarViewHolder {
        @Injector.InjectView(R.id.war_guild_left)
        public GuildNameTextView activeGuildNameLeft;

        @Injector.InjectView(R.id.war_guild_right)
        public GuildNameTextView activeGuildNameRight;

        @Injector.InjectView(R.id.war_requesting_guild_net_plunder_left)
        public TextView guildPlunderValueLeft;

        @Injector.InjectView(R.id.war_requesting_guild_net_plunder_right)
        public TextView guildPlunderValueRight;

        @Injector.InjectView(R.id.plunder_text_left)
        public TextView guildPlunderTextLeft;

        @Injector.InjectView(R.id.plunder_text_right)
        public TextView guildPlunderTextRight;

        @Injector.InjectView(R.id.guild_activewar_countdown)
        public TextView guildWarCountdown;

        @Injector.InjectView(R.id.guild_activewar_state)
        public TextView userActiveWarState;

        @Injector.InjectView(R.id.guild_war_view)
        public View guildViewWarButton;

        @Injector.InjectView(R.id.war_ongoing_avatar)
        public ImageView warOngoingAvatar;
    }
}
