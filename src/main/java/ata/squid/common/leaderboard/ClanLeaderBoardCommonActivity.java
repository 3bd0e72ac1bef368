/*
 * A base for clan leaderboard screens. Subclasses supply the content, the tabs and a map from the
 * server's leaderboard type to a tab index. Each list is driven by a GuildLeaderboardAdapter
 * paired with a LeaderboardConfig, which chooses the endpoint to page through and whether a value
 * column is shown. When a page arrives, its rows are appended and the clan's own rank for that
 * type is cached. The rank header is refreshed only when that tab is the one showing.
 */
package ata.squid.common.leaderboard;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.leaderboard.GuildLeaderBoard;
import ata.squid.core.models.leaderboard.LeaderboardGuild;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

public abstract class ClanLeaderBoardCommonActivity extends BaseActivity {

    /**
     * Holds the injected views of one leaderboard_item row. Clan rows show the clan avatar and
     * hide the player avatar.
     */
    public static class GuildLeaderBoardItemViewHolder {
        @Injector.InjectView(R.id.leaderboard_item_rank)
        public TextView rank;

        @Injector.InjectView(R.id.leaderboard_item_name)
        public TextView username;

        @Injector.InjectView(R.id.leaderboard_item_avatar)
        public ImageView avatar;

        @Injector.InjectView(R.id.leaderboard_item_type_container)
        public View typeContainer;

        @Injector.InjectView(R.id.leaderboard_item_type)
        public TextView type;

        @Injector.InjectView(R.id.leaderboard_item_value)
        public TextView value;

        @Injector.InjectView(R.id.leaderboard_item_view_button)
        public View viewButton;

        @Injector.InjectView(R.id.leaderboard_item_clan_avatar)
        public ImageView clanAvatar;

        @Injector.InjectView(R.id.leaderboard_item_star)
        public ImageView star;

        protected GuildLeaderBoardItemViewHolder() {}
    }

    /**
     * Rows per request, used as both the page size and the offset step. Page 0 covers rows 0 to
     * 19, and page 2 starts at offset 40.
     */
    protected static final int CLAN_LEADERBOARD_PAGE_LENGTH = 20;
    
    @Injector.InjectView(android.R.id.tabhost)
    public TabHost tabHost;

    /**
     * Caches the clan's own rank per tab index, where 0 means unranked. Page results fill it and
     * updateUserRank reads it.
     */
    protected Map<Integer, Integer> userRankMap = new HashMap<Integer, Integer>();
    
    /**
     * Maps a leaderboard type from a server response to its tab index.
     */
    ImmutableMap<Integer, Integer> tabIdTypeMap;

    @Injector.InjectView(R.id.leaderboard_clan_rank)
    public TextView userRank;

    @Injector.InjectView(R.id.leaderboard_clan_rank_label)
    public TextView userRankLabel;
    
    public interface LeaderboardConfig {
        public void onNextPageRequested(int page, UICallback<GuildLeaderBoard> callback);
        
        // hides value field if null
        public String getValueString();
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // The map is built before content and tabs are set up, because page results look up their
        // type in it.
        tabIdTypeMap = getTabIdTypeMap();

        setLeaderboardContent();
        setupTab();
        setTitle(R.string.leaderboard_clans_title);
    }
    
    protected abstract void setLeaderboardContent();
    
    protected abstract void setupTab();
    
    protected abstract ImmutableMap<Integer, Integer> getTabIdTypeMap();
    
    /**
     * Does nothing until a page for that tab has stored a rank. After that it unhides the rank
     * views if they are GONE, then shows "#" plus the formatted rank (7 becomes "#7"), or the
     * unranked string when the stored rank is 0.
     */
    protected void updateUserRank(Integer tabType) {
        if(userRankMap.containsKey(tabType)) {
            if(userRank.getVisibility() == View.GONE) {
                userRank.setVisibility(View.VISIBLE);
                userRankLabel.setVisibility(View.VISIBLE);
            }

            userRank.setText(userRankMap.get(tabType) != 0 ?
                    "#" + TunaUtility.formatDecimal(userRankMap.get(tabType)):
                    ActivityUtils.tr(R.string.leaderboard_user_rank_unranked));
        }    
    }
    
    /**
     * Lists the clans of one leaderboard. It starts with the given ranking's rows and fetches
     * later pages through its config.
     */
    public class GuildLeaderboardAdapter extends AmazingAdapter<GuildLeaderBoardItemViewHolder, LeaderboardGuild> {
        protected LeaderboardConfig config;

        public GuildLeaderboardAdapter(GuildLeaderBoard ranking,
                LeaderboardConfig config) {
            super(ClanLeaderBoardCommonActivity.this, R.layout.leaderboard_item, GuildLeaderBoardItemViewHolder.class, ranking.leaderboardGuilds);
            this.config = config;
        }

        @Override
        @SuppressWarnings({"rawtypes", "unchecked"})
        public void onNextPageRequested(int page) {
            // With no config, no further page is requested.
            if (config != null)
                config.onNextPageRequested(page, (UICallback) new GuildLeaderboardCallback());
        }

        @Override
        protected void bindView(int i, final LeaderboardGuild guild, View view, ViewGroup parent,
                GuildLeaderBoardItemViewHolder holder) {
            // The value label is read from the config each time a row is bound.
            bindItemView(guild, holder, config.getValueString());
        }

        public class GuildLeaderboardCallback
                extends UICallback<GuildLeaderBoard> {
            @Override
            public void onFailure(RemoteClient.Failure error) {
                super.onFailure(error);

                // A failed request ends paging, so the list stops asking for more rows.
                notifyNoMorePages();
            }

            @Override
            protected void onResult(final GuildLeaderBoard result) {
                // Rows are appended rather than replaced, so pages pile up in the order they
                // arrive.
                contentList.addAll(result.leaderboardGuilds);

                // A missing guildRank is stored as 0, which updateUserRank shows as unranked.
                userRankMap.put(tabIdTypeMap.get(result.type), result.guildRank == null ? 0 : result.guildRank);
                // The boxed tab index is compared with the current tab as an int. Only the visible
                // tab's header is refreshed, and other tabs keep their rank in the map.
                if(tabIdTypeMap.get(result.type) == tabHost.getCurrentTab()) {
                    updateUserRank(tabIdTypeMap.get(result.type));
                }

                nextPage();
                notifyDataSetChanged();

                // Only an empty page ends paging. If the last real page holds 5 rows, paging stays
                // open, so one more request is made and returns nothing.
                if (result.leaderboardGuilds.size() > 0) {
                    notifyMayHaveMorePages();
                } else {
                    notifyNoMorePages();
                }
            }
        }
    }

    /**
     * Fills one row: the rank with a trailing period (3 becomes "3."), the clan name, and the clan
     * avatar in place of the player avatar. The value column appears only when valueString is
     * non-null, with a colon added to its label.
     */
    protected void bindItemView(final LeaderboardGuild guild, GuildLeaderBoardItemViewHolder holder, String valueString) {
        holder.rank.setText(Integer.toString(guild.rank) + ".");
        holder.username.setText(guild.groupName);
        holder.clanAvatar.setVisibility(View.VISIBLE);
        holder.avatar.setVisibility(View.GONE);

        if (valueString != null) {
            holder.type.setText(valueString + ":");
            holder.value.setText(TunaUtility.formatDecimal(guild.value));
            holder.typeContainer.setVisibility(View.VISIBLE);
        } else {
            holder.typeContainer.setVisibility(View.GONE);
        }

        // The listener captures this row's guild, so a tap opens that clan's profile by guild_id.
        // REORDER_TO_FRONT brings an existing profile activity forward instead of starting a new
        // copy on top.
        holder.viewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("guild_id", guild.groupId);
                startActivity(intent);
            }
        });

    }

    /**
     * Pages through the strongest-clans board by offset and hides the value column.
     */
    public class StrongestLeaderboardConfig implements LeaderboardConfig {
        @Override
        public void onNextPageRequested(int page,
                UICallback<GuildLeaderBoard> callback) {
            core.leaderboardManager.getGuildStrongest(page * CLAN_LEADERBOARD_PAGE_LENGTH, CLAN_LEADERBOARD_PAGE_LENGTH, callback);
        }

        @Override
        public String getValueString() {
            return null;
        }
    }

    /**
     * Pages through the prestige rating board and labels the value column with the prestige
     * string.
     */
    public class PrestigeLeaderboardConfig implements LeaderboardConfig {
        @Override
        public String getValueString() {
            return ActivityUtils.tr(R.string.leaderboard_clans_prestige_type).toString();
        }

        @Override
        public void onNextPageRequested(int page, UICallback<GuildLeaderBoard> callback) {
            core.leaderboardManager.getGuildRating(page * CLAN_LEADERBOARD_PAGE_LENGTH, CLAN_LEADERBOARD_PAGE_LENGTH, callback);
        }
    }

    /**
     * Pages through the wars-won board, taking its value label from the activity's resources.
     */
    protected class WarLeaderboardConfig implements LeaderboardConfig {
        public WarLeaderboardConfig() {}

        @Override
        public String getValueString() {
            return getResources().getString(R.string.leaderboard_clans_war_type);
        }

        @Override
        public void onNextPageRequested(int page, UICallback<GuildLeaderBoard> callback) {
            core.leaderboardManager.getGuildWarsWon(page * CLAN_LEADERBOARD_PAGE_LENGTH, CLAN_LEADERBOARD_PAGE_LENGTH, callback);
        }
    }
    
    /**
     * Pages through the war plunder board and, like the strongest board, hides the value column.
     */
    protected class CashLeaderboardConfig implements LeaderboardConfig {
        public CashLeaderboardConfig() {}

        @Override
        public void onNextPageRequested(int page, UICallback<GuildLeaderBoard> callback) {
            core.leaderboardManager.getGuildWarPlunder(page * CLAN_LEADERBOARD_PAGE_LENGTH, CLAN_LEADERBOARD_PAGE_LENGTH, callback);
        }

        @Override
        public String getValueString() {
            return null;
        }
    }
    
    /**
     * Opens the group mission record screen. The method takes a View, so it can serve as a click
     * handler.
     */
    public void viewEpicBattleRecords(View view) {
        Intent i = ActivityUtils.appIntent(GroupMissionRecordCommonActivity.class);
        startActivity(i);
    }
}
