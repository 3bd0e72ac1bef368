/*
 * Supplies this app's layout, row binding and tabs for the user leaderboard, whose data handling
 * lives in UserLeaderBoardCommonActivity. bindItemView fills one player row, and
 * setLeaderboardContent sets the screen layout. setUpTabHeaders adds four tabs (overall, battle,
 * allies and valuable), each tied to its own list view.
 */
package ata.squid.kaw.leaderboard;

import android.view.View;
import android.widget.TabHost;

import ata.squid.common.leaderboard.UserLeaderBoardCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.widget.SquidTabHeader;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.leaderboard.LeaderboardPlayer;
import ata.squid.kaw.R;

public class UserLeaderBoardActivity extends UserLeaderBoardCommonActivity {

    @Override
    protected void bindItemView(final LeaderboardPlayer aPlayer,
          ViewHolder holder, String valueString) {
        // Loads the player's avatar image into the row, passing the avatar type, avatar id and
        // superpower expiry date.
        core.mediaStore.fetchAvatarImage(aPlayer.avatarType, aPlayer.avatarId,
                aPlayer.superpowerExpireDate, false, holder.userAvatar);
        holder.rank.setText(Integer.toString(aPlayer.rank) + ".");
        holder.username.setText(aPlayer.username);
        // A null valueString hides the type and value pair entirely. Otherwise the row shows
        // something like "Prestige:" followed by the player's formatted value.
        if (valueString != null) {
            holder.type.setText(valueString + ":");
            holder.value.setText(TunaUtility.formatDecimal(aPlayer.value));
            holder.typeContainer.setVisibility(View.VISIBLE);
        } else {
            holder.typeContainer.setVisibility(View.GONE);
        }

        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile of the player shown in this row.
                ViewProfileCommonActivity.startProfileActivity(
                        UserLeaderBoardActivity.this, aPlayer.userId);
            }
        });
    }

    @Override
    protected void setLeaderboardContent() {
        setContentViewWithMiniShell(R.layout.leaderboard_users, R.drawable.quests_stats_background);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void setUpTabHeaders(TabHost tabHost) {
        // One header variable is reused for all four tabs. The left selector goes on the first
        // tab, the middle selector on the two inner tabs, and the right selector on the last tab.
        SquidTabHeader tabHeader = new SquidTabHeader(this);
        tabHeader.setHeaderBackground(R.drawable.tab_header_left_selector);
        tabHeader.setHeader(null, R.drawable.leaderboard_header_overall_selector);
        TabHost.TabSpec tab = tabHost.newTabSpec("overall").setIndicator(tabHeader.getHeader());
        tab.setContent(R.id.leaderboard_user_overall);
        tabHost.addTab(tab);

        tabHeader = new SquidTabHeader(this);
        tabHeader.setHeaderBackground(R.drawable.tab_header_mid_selector);
        tabHeader.setHeader(null, R.drawable.leaderboard_header_battle_selector);
        // The spec tag is the string TabHost reports as this tab's id, used here as it stands.
        tab = tabHost.newTabSpec("ata/squid/kaw/battle").setIndicator(tabHeader.getHeader());
        tab.setContent(R.id.leaderboard_user_battles);
        tabHost.addTab(tab);

        tabHeader = new SquidTabHeader(this);
        tabHeader.setHeaderBackground(R.drawable.tab_header_mid_selector);
        tabHeader.setHeader(null, R.drawable.leaderboard_header_allies_selector);
        tab = tabHost.newTabSpec("allies").setIndicator(tabHeader.getHeader());
        tab.setContent(R.id.leaderboard_user_allies);
        tabHost.addTab(tab);

        tabHeader = new SquidTabHeader(this);
        tabHeader.setHeaderBackground(R.drawable.tab_header_right_selector);
        tabHeader.setHeader(null, R.drawable.leaderboard_header_valuable_selector);
        tab = tabHost.newTabSpec("valuable").setIndicator(tabHeader.getHeader());
        tab.setContent(R.id.leaderboard_user_valuable);
        tabHost.addTab(tab);
    }

}
