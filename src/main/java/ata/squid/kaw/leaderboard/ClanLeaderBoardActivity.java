/*
 * Shows two clan leaderboards, strongest and prestige, as tabs with one paged list each, on top of
 * the shared clan leaderboard activity. setupTab builds both tabs once and attaches a
 * GuildLeaderboardKaWAdapter to each list, starting from an empty GuildLeaderBoard. It then
 * selects the first tab and refreshes the user's rank for whichever tab is current. The subclassed
 * adapter and bindItemView add a prestige icon grid and a default clan avatar to each row.
 */
package ata.squid.kaw.leaderboard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TabHost;

import ata.common.AmazingListView;
import ata.common.IconographicQuantityBarAdapter;
import ata.core.activity.Injector;
import ata.squid.common.leaderboard.ClanLeaderBoardCommonActivity;
import ata.squid.common.widget.SquidTabHeader;
import ata.squid.core.models.leaderboard.GuildLeaderBoard;
import ata.squid.core.models.leaderboard.LeaderboardGuild;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableMap;

public class ClanLeaderBoardActivity extends ClanLeaderBoardCommonActivity {
    GuildLeaderboardAdapter strongestAdapter;
    GuildLeaderboardAdapter prestigeAdapter;

    @Injector.InjectView(R.id.leaderboard_clans_epic_battle_records_button)
    public ImageButton epicBattleRecordsButton;

    @Injector.InjectView(R.id.leaderboard_clans_strongest)
    public AmazingListView strongestLeaderboard;

    @Injector.InjectView(R.id.leaderboard_clans_prestige)
    public AmazingListView prestigeLeaderboard;


    /**
     * This adapter adds an icon grid to rows whose config has a value string. The grid is sized
     * from the guild's value, using a prestige drawable.
     */
    protected class GuildLeaderboardKaWAdapter extends GuildLeaderboardAdapter {
        public GuildLeaderboardKaWAdapter(GuildLeaderBoard leaderboard, LeaderboardConfig config) {
            super(leaderboard, config);
        }

        @Override
        protected void bindView(int position, final LeaderboardGuild val, View view, ViewGroup parent, GuildLeaderBoardItemViewHolder holder) {
            super.bindView(position, val, view, parent, holder);

            // A null value string means the config shows no value, so the grid is left unbound.
            if (config.getValueString() != null) {
                GridView prestigeGrid = (GridView)view.findViewById(R.id.leaderboard_item_prestige_icon_grid);
                prestigeGrid.setAdapter(new IconographicQuantityBarAdapter(ClanLeaderBoardActivity.this, val.value.intValue(), 300, R.drawable.prestige));
            }
        }
    }

    @Override
    protected void bindItemView(final LeaderboardGuild item, GuildLeaderBoardItemViewHolder vstore, String valueString) {
        super.bindItemView(item, vstore, valueString);
        // The default guild avatar is set after the common binding, so it is the image this view
        // ends up showing.
        vstore.clanAvatar.setImageResource(R.drawable.guild_avatar_default);
    }

    @Override
    protected ImmutableMap<Integer, Integer> getTabIdTypeMap() {
        // This map pairs the ids 2 and 5 with 0 and 1. Callers in the common activity read it by
        // key.
        return new ImmutableMap.Builder<Integer, Integer>()
                .put(2, 0)
                .put(5, 1)
                .build();
    }

    @Override
    protected void setLeaderboardContent() {
        setContentViewWithChatShell(R.layout.leaderboard_clans);
    }

    @Override
    protected void setupTab() {
        // A non-null tab content view means the tabs were already built. Returning early keeps a
        // repeat call from adding both tabs a second time.
        if (tabHost.getTabContentView() != null) {
            return;
        }

        tabHost.setup();

        // Setup Strongest tab
        SquidTabHeader strongestTabHeader = new SquidTabHeader(this);
        strongestTabHeader.setHeaderBackground(R.drawable.tab_header_left_selector);
        strongestTabHeader.setHeader(null, R.drawable.leaderboard_header_strongest_selector);

        // Tab indexes follow the order the tabs are added: strongest is 0 and prestige is 1.
        // setCurrentTab and updateUserRank below use these indexes.
        TabHost.TabSpec strongest = tabHost.newTabSpec("ata/squid/kaw/battle").setIndicator(strongestTabHeader.getHeader());
        strongest.setContent(R.id.leaderboard_clans_strongest);
        tabHost.addTab(strongest);

        // Setup Prestiges tab
        SquidTabHeader prestigeTabHeader = new SquidTabHeader(this);
        prestigeTabHeader.setHeaderBackground(R.drawable.tab_header_right_selector);
        prestigeTabHeader.setHeader(null, R.drawable.leaderboard_header_prestige_selector);

        TabHost.TabSpec prestiges = tabHost.newTabSpec("overall").setIndicator(prestigeTabHeader.getHeader());
        prestiges.setContent(R.id.leaderboard_clans_prestige);
        tabHost.addTab(prestiges);

        strongestLeaderboard.setEmptyView(getLayoutInflater().inflate(R.layout.leaderboard_empty, null));
        strongestLeaderboard.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));
        // Each list gets its own adapter, built from a fresh empty leaderboard and its own config.
        // notifyMayHaveMorePages is called right after the adapter is attached.
        strongestLeaderboard.setAdapter(strongestAdapter = new GuildLeaderboardKaWAdapter(new GuildLeaderBoard(), new StrongestLeaderboardConfig()));
        strongestAdapter.notifyMayHaveMorePages();

        prestigeLeaderboard.setEmptyView(getLayoutInflater().inflate(R.layout.leaderboard_empty, null));
        prestigeLeaderboard.setLoadingView(getLayoutInflater().inflate(R.layout.loading_view, null));
        prestigeLeaderboard.setAdapter(prestigeAdapter = new GuildLeaderboardKaWAdapter(new GuildLeaderBoard(), new PrestigeLeaderboardConfig()));
        prestigeAdapter.notifyMayHaveMorePages();

        // The rank is updated here by hand for tab 0. The change listener is only installed
        // afterwards, so this first selection does not go through it.
        tabHost.setCurrentTab(0);
        updateUserRank(0);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                updateUserRank(tabHost.getCurrentTab());
            }
        });
    }
}
