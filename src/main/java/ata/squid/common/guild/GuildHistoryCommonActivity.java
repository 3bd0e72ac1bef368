/*
 * Shows a guild's past group missions and past wars in two tabs, each a paged list fed by an
 * adapter the subclass creates. renderContentView sets the layout and title, then calls setupTab.
 * updateProfileView calls updateTabs, which rebuilds only the selected tab, using a new empty
 * adapter from createGroupMissionAdapter or createWarHistoryAdapter. Both adapters request LIMIT
 * items per page for guildId, append what arrives, and mark paging finished on a failure or a
 * short page; the war adapter keeps only wars whose end time has passed on the server clock. Each
 * row's button opens a details activity, passing the item's string form as an extra.
 */
package ata.squid.common.guild;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildWar;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

public abstract class GuildHistoryCommonActivity extends BaseGuildActivity {
    @Injector.InjectView(android.R.id.tabhost)
    public TabHost tabHost;

    @Injector.InjectView(R.id.guild_groupmission_list)
    public AmazingListView groupMissionHistory;
    @Injector.InjectView(R.id.guild_war_list)
    public AmazingListView warHistory;

    /**
     * Holds the tab index last read by updateTabs: 0 is group missions and 1 is wars.
     */
    protected int currentTab = 0;

    /**
     * The wildcard types let a subclass's adapter use its own subclass of the view holder.
     */
    WarHistoryAdapter<? extends WarHistoryViewHolder> warHistoryAdapter = null;
    GroupMissionAdapter<? extends GroupMissionHistoryViewHolder> groupMissionHistoryAdapter = null;

    /**
     * Page size for both history requests; the offset is page * LIMIT.
     */
    private final int LIMIT = 15;

    @Override
    protected void renderContentView() {
        setContentViewWithChatShell(R.layout.guild_history);
        setTitle(R.string.guild_history_title);

        setupTab();
    }

    /**
     * Called with null each time its tab is rebuilt, so the adapter starts empty; the subclass
     * chooses the view holder class.
     */
    protected abstract GroupMissionAdapter<? extends GroupMissionHistoryViewHolder> createGroupMissionAdapter(List<GroupMissionInstance> instances);

    protected abstract WarHistoryAdapter<? extends WarHistoryViewHolder> createWarHistoryAdapter(List<GuildWar> wars);

    @Override
    protected void updateProfileView(GuildProfile guildProfile) {
        updateTabs(true);
    }

    /**
     * The two checks are separate ifs, but currentTab holds a single index, so at most one branch
     * runs.
     */
    protected void updateTabs(boolean forceReload) {
        currentTab = tabHost.getCurrentTab();
        if (currentTab == 0) {
            // Set the empty view
            groupMissionHistory.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, null),
                    getString(R.string.guild_history_no_group_missions));

            // Set the loading view
            groupMissionHistory.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));

            // populate initial list
            groupMissionHistoryAdapter = createGroupMissionAdapter(null);
            groupMissionHistory.setAdapter(groupMissionHistoryAdapter);
            groupMissionHistoryAdapter.notifyMayHaveMorePages();
        }

        if (currentTab == 1) {
            // set empty view
            warHistory.setEmptyView(getLayoutInflater().inflate(R.layout.empty_view, null),
                    getString(R.string.guild_history_no_wars));

            // set loading view
            warHistory.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));

            warHistoryAdapter = createWarHistoryAdapter(null);
            warHistory.setAdapter(warHistoryAdapter);
            warHistoryAdapter.notifyMayHaveMorePages();
        }
    }

    protected abstract void setupTab();

    /**
     * Injector fills these fields from the war history row layout by view id.
     */
    public static class WarHistoryViewHolder {
        @Injector.InjectView(R.id.guild_war_opponent)
        public TextView guildWarOpponent;
        @Injector.InjectView(R.id.guild_war_time)
        public TextView guildWarTime;
        @Injector.InjectView(R.id.guild_war_details)
        public View guildWarDetailsButton;
    }

    public static class GroupMissionHistoryViewHolder {
        @Injector.InjectView(R.id.guild_groupmission_title)
        public TextView guildGroupMissionTitle;
        @Injector.InjectView(R.id.guild_groupmission_time)
        public TextView guildGroupMissionTime;
        @Injector.InjectView(R.id.guild_groupmission_details)
        public View guildGroupMissionDetailsButton;
    }

    /**
     * Gives the row layout and paging to every group mission history adapter; a subclass supplies
     * only the view holder class.
     */
    public abstract class GroupMissionAdapter<V extends GroupMissionHistoryViewHolder> extends AmazingAdapter<V, GroupMissionInstance> {
        public GroupMissionAdapter(List<GroupMissionInstance> instances, Class<V> viewType) {
            super(GuildHistoryCommonActivity.this, R.layout.guild_history_groupmission_item, viewType, instances);
        }

        @Override
        protected void onNextPageRequested(int page) {
            // Asks for this guild's mission history, up to LIMIT items starting at page * LIMIT.
            core.groupMissionManager.getHistory(guildId, LIMIT, page * LIMIT, new UICallback<ImmutableList<GroupMissionInstance>>() {
                @Override
                public void onFailure(RemoteClient.Failure error) {
                    super.onFailure(error);
                    // After the base failure handling runs, paging is marked finished so that no
                    // further pages are requested.
                    notifyNoMorePages();
                }

                @Override
                protected void onResult(ImmutableList<GroupMissionInstance> result) {
                    contentList.addAll(result);
                    nextPage();
                    notifyDataSetChanged();

                    // Only a page of exactly 15 items means more may follow; any other count ends
                    // paging.
                    if (result.size() == LIMIT) {
                        notifyMayHaveMorePages();
                    } else {
                        notifyNoMorePages();
                    }
                }
            });
        }

        @Override
        protected void bindView(int position, final GroupMissionInstance instance, View view, ViewGroup parent, V viewHolder) {
            // The time shown is the mission's end, converted to local time and written as relative
            // time.
            viewHolder.guildGroupMissionTime.setText(TunaUtility.getRelativeTimeString(core.getLocalTimeFromServerTime(instance.endDate)));
            viewHolder.guildGroupMissionTitle.setText(instance.groupMissionTitle);
            viewHolder.guildGroupMissionDetailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent 	intent = ActivityUtils.appIntent(GuildHistoryGroupMissionDetailsCommonActivity.class);
                    // The instance travels as its string form under the key "instance".
                    intent.putExtra("instance", instance.toString());
                    startActivity(intent);
                }
            });
        }
    }

    public abstract class WarHistoryAdapter<V extends WarHistoryViewHolder> extends AmazingAdapter<V, GuildWar> {
        public WarHistoryAdapter(List<GuildWar> wars, Class<V> viewType) {
            super(GuildHistoryCommonActivity.this, R.layout.guild_history_war_item, viewType, wars);
        }

        @Override
        protected void onNextPageRequested(int page) {
            core.guildManager.getWarHistory(guildId, LIMIT, page * LIMIT,
                    new UICallback<ImmutableList<GuildWar>>() {
                        @Override
                        public void onFailure(RemoteClient.Failure error) {
                            super.onFailure(error);
                            notifyNoMorePages();
                        }

                        @Override
                        protected void onResult(ImmutableList<GuildWar> result) {
                            // Only keep wars that have already ended
                            final Collection<GuildWar> wars = Collections2.filter(result, new Predicate<GuildWar>() {
                                @Override
                                public boolean apply(final GuildWar war) {
                                    return (war != null && core.getCurrentServerTime() >= war.endDate);
                                }
                            });

                            contentList.addAll(wars);
                            nextPage();
                            notifyDataSetChanged();

                            // The size of the unfiltered page decides whether paging continues, so
                            // if 15 wars arrive and 3 are still running, 12 are added and more
                            // pages are still requested.
                            if (result.size() >= LIMIT) {
                                notifyMayHaveMorePages();
                            } else {
                                notifyNoMorePages();
                            }
                        }
                    });
        }

        @Override
        protected void bindView(int position, final GuildWar war, View view, ViewGroup parent, V viewHolder) {
            // The opponent is the other side of the war: when this guild accepted the war, the
            // requester's name is shown, otherwise the accepting guild's name.
            if (war.acceptingGuildId == guildId) {
                viewHolder.guildWarOpponent.setText(war.requestingGuildName);
            } else {
                viewHolder.guildWarOpponent.setText(war.acceptingGuildName);
            }

            // The time shown is the war's end, converted to local time and written as relative
            // time.
            viewHolder.guildWarTime.setText(TunaUtility.getRelativeTimeString(core.getLocalTimeFromServerTime(war.endDate)));

            viewHolder.guildWarDetailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent 	intent = ActivityUtils.appIntent(GuildHistoryWarDetailsCommonActivity.class);
                    // The war travels as its string form under the key "guild_war".
                    intent.putExtra("guild_war", war.toString());
                    startActivity(intent);
                }
            });
        }
    }
}
