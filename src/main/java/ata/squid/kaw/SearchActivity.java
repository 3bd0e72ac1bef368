/*
 * Search screen that, after login, reads an integer "context" extra and shows either the
 * player-search header, prefilled with the current username, or the guild-search header.
 */
package ata.squid.kaw;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.squid.common.SearchCommonActivity;

public class SearchActivity extends SearchCommonActivity {

    @Injector.InjectView(R.id.search_guild_overhead)
    public ViewGroup searchGuildOverhead;
    @Injector.InjectView(R.id.search_player_overhead)
    public ViewGroup searchPlayerOverhead;
    @Injector.InjectView(R.id.search_find_username)
    public TextView currentUsername;

    @Override
    public void onLogin() {
        super.onLogin();

        // Stays -1 when there are no extras; any value other than 0 or 1 leaves both headers at
        // their layout visibility.
        int context = -1;

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            context = extras.getInt("context", -1);

        if (context == 0) {
            // players
            currentUsername.setText(core.accountStore.getPlayer().username);
            searchPlayerOverhead.setVisibility(View.VISIBLE);
        } else if (context == 1) {
            // guilds
            searchGuildOverhead.setVisibility(View.VISIBLE);
        }
        ((TextView)findViewById(R.id.menu_search_text)).setTextColor(getResources().getColor(R.color.white));
        ((RelativeLayout)findViewById(R.id.btn_menu_search)).setOnClickListener(null);
    }
}
