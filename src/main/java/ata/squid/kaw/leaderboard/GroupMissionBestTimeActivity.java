/*
 * Shows a guild leaderboard of best completion times for one group mission, split into a this-week
 * tab and a last-week tab. onLogin reads the mission id and title from the launching intent and
 * then calls setupTab, which builds both tabs and gives each list its own paged adapter. Each
 * adapter requests pages of 20 entries, and its callback appends the rows. The callback also
 * stores the viewer's guild time in guildBestTimeMap under the tab index from typeTabMap, and
 * updates the header if that tab is showing. The tab-change listener reads the same map, so the
 * header follows whichever tab is visible.
 */
package ata.squid.kaw.leaderboard;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.common.IconographicQuantityBarAdapter;
import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.guild.GuildHistoryGroupMissionDetailsCommonActivity;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.widget.SquidTabHeader;
import ata.squid.core.models.leaderboard.GuildLeaderBoard;
import ata.squid.core.models.leaderboard.LeaderboardGuild;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

public class GroupMissionBestTimeActivity extends BaseActivity {

    @InjectView(android.R.id.tabhost)
    public TabHost tabHost;

    @InjectView(R.id.leaderboard_clans_groupmission_rank)
    public TextView guildGroupMissionBestTime;

    @InjectView(R.id.leaderboard_clans_groupmission_rank_label)
    public TextView guildGroupMissionBestTimeLabel;

    @InjectView(R.id.leaderboard_clans_groupmission_times_this_week)
    public AmazingListView thisWeekBestTimeLeaderboard;

    @InjectView(R.id.leaderboard_clans_groupmission_times_last_week)
    public AmazingListView lastWeekBestTimeLeaderboard;

    /**
     * Assigned in onLogin before setupTab runs, and sent with every page request by both adapters.
     */
    private int groupMissionId;
    GuildLeaderboardAdapter thisWeekBestTimeAdapter;
    GuildLeaderboardAdapter lastWeekBestTimeAdapter;
    /**
     * Maps each adapter's week to the index of its tab, matching the order in which setupTab adds
     * the tabs (this week first, last week second). If the tab order changes, this map must change
     * with it, or stored times will show under the wrong tab.
     */
    ImmutableMap<Type, Integer> typeTabMap = new ImmutableMap.Builder<Type, Integer>()
        .put(Type.THIS_WEEK, 0)
        .put(Type.LAST_WEEK, 1)
        .build();

    /**
     * Keyed by tab index and holding the viewer guild's own time from result.guildValue. A tab has
     * an entry only once one of its pages has arrived, and each later page overwrites it. A value
     * above zero is shown as a formatted time, and zero or less is shown as the not-completed
     * text.
     */
    Map<Integer, Long> guildBestTimeMap = new HashMap<Integer, Long>();

    /**
     * Page n starts at offset n * 20, so page 2 asks for entries from offset 40.
     */
    static final int GROUPMISSION_BEST_TIME_PAGE_LENGTH = 20;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithChatShell(R.layout.leaderboard_clans_groupmission_times);
        // The keys match the extras put by GroupMissionRecordActivity when its best-times button
        // is pressed.
        groupMissionId = getIntent().getExtras().getInt("group_mission_id");
        String groupMissionTitle = getIntent().getExtras().getString("group_mission_title");
        setupTab();
        setTitle(groupMissionTitle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressWarnings("deprecation")
    protected void setupTab() {
        // Once setup() has run, the tab content frame exists, so returning here keeps tabs and
        // adapters from being added a second time.
        if (tabHost.getTabContentView() != null) return;
        // Required before addTab on a TabHost that is not hosted by a TabActivity.
        tabHost.setup();

        SquidTabHeader thisWeekTabHeader = new SquidTabHeader(this);
        thisWeekTabHeader.setHeaderBackground(R.drawable.tab_header_left_selector);
        thisWeekTabHeader.setHeader(null, R.drawable.leaderboard_header_groupmission_time_this_week_selector);
        // The tab's content is the list view itself, so each week keeps its own list and scroll
        // position.
        TabHost.TabSpec thisWeekTabTab = tabHost.newTabSpec("this_week").setIndicator(thisWeekTabHeader.getHeader());
        thisWeekTabTab.setContent(R.id.leaderboard_clans_groupmission_times_this_week);
        tabHost.addTab(thisWeekTabTab);

        SquidTabHeader lastWeekTabHeader = new SquidTabHeader(this);
        lastWeekTabHeader.setHeaderBackground(R.drawable.tab_header_right_selector);
        lastWeekTabHeader.setHeader(null, R.drawable.leaderboard_header_groupmission_time_last_week_selector);
        TabHost.TabSpec lastWeekTabTab = tabHost.newTabSpec("last_week").setIndicator(lastWeekTabHeader.getHeader());
        lastWeekTabTab.setContent(R.id.leaderboard_clans_groupmission_times_last_week);
        tabHost.addTab(lastWeekTabTab);

        thisWeekBestTimeLeaderboard.setEmptyView(getLayoutInflater().inflate(R.layout.leaderboard_empty, null));
        thisWeekBestTimeLeaderboard.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));
        // Starts from an empty GuildLeaderBoard whose leaderboardGuilds list becomes the adapter's
        // content list, and the callback appends each page into it.
        thisWeekBestTimeLeaderboard.setAdapter(
            thisWeekBestTimeAdapter = new ThisWeekLeaderboardAdapter(new GuildLeaderBoard()));
        // Marks the list as having pages to load, which lets the adapter ask for the first page
        // through onNextPageRequested.
        thisWeekBestTimeAdapter.notifyMayHaveMorePages();

        lastWeekBestTimeLeaderboard.setEmptyView(getLayoutInflater().inflate(R.layout.leaderboard_empty, null));
        lastWeekBestTimeLeaderboard.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));
        lastWeekBestTimeLeaderboard.setAdapter(
            lastWeekBestTimeAdapter = new LastWeekLeaderboardAdapter(new GuildLeaderBoard()));
        lastWeekBestTimeAdapter.notifyMayHaveMorePages();

        // The first tab is selected before the listener is attached, so the listener does not fire
        // here. The header for tab 0 is filled by the callback's current-tab check instead.
        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // If the tab's data has not arrived yet, the header is left unchanged. For
                // example, switching to last week before its first page loads keeps this week's
                // time on screen.
                if (guildBestTimeMap.containsKey(tabHost.getCurrentTab())) {
                    // The label and the time are shown together the first time a stored value is
                    // displayed.
                    if (guildGroupMissionBestTime.getVisibility() == View.GONE) {
                        guildGroupMissionBestTimeLabel.setVisibility(View.VISIBLE);
                        guildGroupMissionBestTime.setVisibility(View.VISIBLE);
                    }
                    if (guildBestTimeMap.get(tabHost.getCurrentTab()) > 0) {
                        guildGroupMissionBestTime.setText(Utility.formatHHMMSS(
                                guildBestTimeMap.get(tabHost.getCurrentTab())));
                    } else {
                        guildGroupMissionBestTime.setText(ActivityUtils.tr(R.string.leaderboard_clan_groupmission_time_not_completed));
                    }
                }
            }
        });
    }

    /**
     * Identifies which week an adapter serves, and is used as the key into typeTabMap.
     */
    enum Type {
        THIS_WEEK,
        LAST_WEEK
    }

    /**
     * Fields are injected by view id from the row layout named in GuildLeaderboardAdapter's
     * constructor.
     */
    private static class GroupmissionBestTimeLeaderBoardItemViewHolder {
        @InjectView(R.id.leaderboard_clans_groupmission_time_item_rank)
        public TextView rank;

        @InjectView(R.id.leaderboard_clans_groupmission_time_item_name)
        public TextView name;

        @InjectView(R.id.leaderboard_clans_groupmission_time_item_time)
        public TextView duration;

        @InjectView(R.id.leaderboard_clans_groupmission_time_item_participants)
        public TextView numberOfParticipants;

        @InjectView(R.id.leaderboard_clans_groupmission_time_item_participant_icon_grid)
        public GridView participantIconsGrid;

        @InjectView(R.id.leaderboard_clans_groupmission_time_item_view_button)
        public ImageButton viewButton;
    }

    /**
     * Holds the row binding and result handling shared by both weeks. Subclasses supply only the
     * page request and their Type.
     */
    private abstract class GuildLeaderboardAdapter extends
            AmazingAdapter<GroupmissionBestTimeLeaderBoardItemViewHolder, LeaderboardGuild> {

        public GuildLeaderboardAdapter(GuildLeaderBoard leaderboard) {
            super(GroupMissionBestTimeActivity.this,
                    R.layout.leaderboard_clans_groupmission_time_item,
                    GroupmissionBestTimeLeaderBoardItemViewHolder.class,
                    leaderboard.leaderboardGuilds);
        }

        @Override
        protected void bindView(int position, final LeaderboardGuild guild, View view, ViewGroup parent,
                GroupmissionBestTimeLeaderBoardItemViewHolder holder) {
            // The rank is followed by a period, so rank 3 shows as "3.".
            holder.rank.setText(Integer.toString(guild.rank) + ".");

            holder.name.setText(guild.groupName);
            // REORDER_TO_FRONT brings an already running guild profile screen forward instead of
            // stacking another copy.
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("guild_id", guild.groupId);
                    startActivity(intent);
                }
            });
            holder.name.setClickable(true);

            // The shown duration is end minus start. For example, a start of 1000 and an end of
            // 4600 passes 3600 to formatHHMMSS.
            holder.duration.setText(Utility.formatHHMMSS(guild.info.endDate - guild.info.startDate));
            holder.numberOfParticipants.setText(String.valueOf(guild.info.participants));
            holder.participantIconsGrid.setAdapter(new IconographicQuantityBarAdapter(
                GroupMissionBestTimeActivity.this, guild.info.participants, 
                10,
                R.drawable.soldiers));

            holder.viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mission instance is passed to the details screen as its toString() text
                    // under the "instance" key.
                    Intent intent = ActivityUtils.appIntent(GuildHistoryGroupMissionDetailsCommonActivity.class);
                    intent.putExtra("instance", guild.info.toString());
                    startActivity(intent);
                }
            });
        }

        protected String getValueString() {
            return null;
        }

        /**
         * Tells the shared callback which tab index its results belong to.
         */
        protected abstract Type getType();

        /**
         * Because this is an inner class, contentList and the paging calls act on the adapter that
         * created the callback.
         */
        protected class GuildLeaderboardCallback extends UICallback<GuildLeaderBoard> {

            protected GuildLeaderboardCallback() {}

            @Override
            public void onFailure(RemoteClient.Failure error) {
                super.onFailure(error);
                // Paging stops after a failed request, so the list does not keep asking for pages.
                notifyNoMorePages();
            }

            @Override
            protected void onResult(GuildLeaderBoard result) {
                // Save the leader board
                guildBestTimeMap.put(typeTabMap.get(getType()), result.guildValue);
                // New rows are added after those already loaded, so earlier pages stay in place.
                contentList.addAll(result.leaderboardGuilds);

                // The header is touched only when this adapter's tab is the visible one. Otherwise
                // the value waits in guildBestTimeMap for the tab-change listener.
                if (typeTabMap.get(getType()) == tabHost.getCurrentTab()) {
                    if (guildGroupMissionBestTime.getVisibility() == View.GONE) {
                        guildGroupMissionBestTimeLabel.setVisibility(View.VISIBLE);
                        guildGroupMissionBestTime.setVisibility(View.VISIBLE);
                    }
                    if (result.guildValue > 0) {
                        guildGroupMissionBestTime.setText(Utility.formatHHMMSS(result.guildValue));
                    } else {
                        guildGroupMissionBestTime.setText(ActivityUtils.tr(R.string.leaderboard_clan_groupmission_time_not_completed));
                    }
                }

                // Advances the page counter, so the next request uses the following offset.
                nextPage();
                notifyDataSetChanged();

                // Only an empty page ends paging, and a short page still allows one more request.
                // For example, pages of 20, 20 and 7 rows are followed by a request for page 3,
                // which returns 0 rows and stops paging.
                if (result.leaderboardGuilds.size() > 0) {
                    notifyMayHaveMorePages();
                } else {
                    notifyNoMorePages();
                }
            }
        }
    }

    /**
     * Requests this week's times by passing true as the week flag.
     */
    private class ThisWeekLeaderboardAdapter extends GuildLeaderboardAdapter {
        public ThisWeekLeaderboardAdapter(GuildLeaderBoard leaderboard) {
            super(leaderboard);
        }

        @Override
        protected String getValueString() {
            // Returns the prestige label text in place of the base class's null.
            return ActivityUtils.tr(R.string.leaderboard_clans_prestige_type).toString();
        }

        @Override
        protected void onNextPageRequested(int page) {
            // The arguments are the mission, the viewer's guild, the week flag, the start offset
            // and the page size.
            core.leaderboardManager.getLeaderboardGroupMissionBestTime(groupMissionId,
                    core.accountStore.getGuildInfo().guildId, true,
                    page * GROUPMISSION_BEST_TIME_PAGE_LENGTH, 
                    GROUPMISSION_BEST_TIME_PAGE_LENGTH,
                    new GuildLeaderboardCallback());
        }

        @Override
        protected Type getType() {
            return Type.THIS_WEEK;
        }

    }

    /**
     * Requests last week's times by passing false as the week flag, and is otherwise the same as
     * the this-week adapter.
     */
    private class LastWeekLeaderboardAdapter extends GuildLeaderboardAdapter {
        public LastWeekLeaderboardAdapter(GuildLeaderBoard leaderboard) {
            super(leaderboard);
        }

        @Override
        protected void onNextPageRequested(int page) {
            core.leaderboardManager.getLeaderboardGroupMissionBestTime(groupMissionId,
                    core.accountStore.getGuildInfo().guildId, false,
                    page * GROUPMISSION_BEST_TIME_PAGE_LENGTH, 
                    GROUPMISSION_BEST_TIME_PAGE_LENGTH,
                    new GuildLeaderboardCallback());
        }

        @Override
        protected Type getType() {
            return Type.LAST_WEEK;
        }
    }
}
