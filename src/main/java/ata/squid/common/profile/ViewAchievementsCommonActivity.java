/*
 * Lists achievements as plain text rows in a ListView built in code. A guild's list comes straight
 * from the shared GuildProfile model, and a player's list from a server request. In both cases
 * show builds the rows and a click handler. The handler passes the tapped achievement's id and
 * level to the details screen.
 */
package ata.squid.common.profile;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.meta.SharedModel;
import ata.squid.common.BaseActivity;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.PlayerAchievement;

/**
 * The achievements of a player (user_id, username) or of a guild (guild_id, guildname); a row
 * opens that achievement's details.
 */
public class ViewAchievementsCommonActivity extends BaseActivity {
    private ListView list;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        list = new ListView(this);
        setContentView(list);
        // The guild_id extra alone picks the guild branch, even when user_id is present too.
        if (getIntent().hasExtra("guild_id")) {
            setTitle(getIntent().getStringExtra("guildname"));
            GuildProfile guildProfile = SharedModel.get(GuildProfile.class, getIntent().getIntExtra("guild_id", 0));
            // If the guild or its achievements are not loaded, the list stays empty; nothing here
            // waits for them to arrive.
            if (guildProfile.guild != null && guildProfile.guild.guildAchievements != null)
                show(guildProfile.guild.guildAchievements);
        } else {
            setTitle(getIntent().getStringExtra("username"));
            // Rows appear only when the callback returns. Until then the screen shows an empty
            // list.
            core.userManager.getUserAchievements(getIntent().getIntExtra("user_id", 0), new UICallback<ImmutableList<PlayerAchievement>>() {
                @Override
                protected void onResult(ImmutableList<PlayerAchievement> achievements) {
                    show(achievements);
                }
            });
        }
    }

    private void show(final List<PlayerAchievement> achievements) {
        List<String> rows = new ArrayList<String>();
        for (PlayerAchievement a : achievements)
            rows.add(core.techTree.getAchievement(a.id).name + " - level " + a.level);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = ActivityUtils.appIntent(ViewAchievementDetailsCommonActivity.class);
                // Reads from the same list the rows were built from, so the clicked position maps
                // straight to its achievement.
                intent.putExtra("achievement_id", achievements.get(position).id);
                intent.putExtra("level", achievements.get(position).level);
                startActivity(intent);
            }
        });
    }
}
