/*
 * Battle list screen that adds a clan icon to each opponent row, chosen from the opponent's guild
 * war state and instance state at the current server time. The adapter reuses the shared row,
 * looks up the clan icon view, and sets its image only for players who have a guild name.
 */
package ata.squid.kaw.fight;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ata.core.activity.Injector;
import ata.squid.common.fight.BattleListCommonActivity;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.user.FightPlayer;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;

public class BattleListActivity extends BattleListCommonActivity {
    @Injector.InjectView(R.id.battle_list_bg_left)
    protected ImageView backgroundLeft;
    
    @Injector.InjectView(R.id.battle_list_bg_right)
    protected ImageView backgroundRight;
    
    @Injector.InjectView(R.id.battle_list_bg_top)
    protected ImageView backgroundTop;
    
    private class BattleListKawAdapter extends BattleListAdapter {
        public BattleListKawAdapter(ImmutableList<FightPlayer> list) {
            super(list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            FightPlayer player = getItem(position);
            // The ViewHolder tag comes from the shared getView. The clan icon reference is stored
            // on it on every call.
            ViewHolder holder = (ViewHolder) row.getTag();
            holder.clanAvatar = ((ImageView) row.findViewById(R.id.battle_list_item_clan_icon));
            
            if (player.guildName != null) {
                holder.clanAvatar
                    .setImageDrawable(getGuildAvatar(player));
            }
            
            return row;
        }
    }

    @Override
    protected BattleListAdapter createBattleListAdapter(ImmutableList<FightPlayer> list) {
        return new BattleListKawAdapter(list);
    }

    /**
     * A single server-time read feeds both checks so they agree with each other. Any war state
     * other than PEACE gives the war avatar; otherwise a nonzero instance state gives the instance
     * thumbnail; otherwise the default thumbnail is returned.
     */
    public Drawable getGuildAvatar(FightPlayer player) {
        long currentTime = core.getCurrentServerTime();
        GuildProfile.GuildWarState state = new GuildProfile.GuildWarState(player.getWarState(currentTime), 
                 player.getEventType());
        
        Drawable avatarImage = core.getResources().getDrawable(R.drawable.guild_avatar_default_thumb); 
        if (state.warState != GuildProfile.GuildWarState.WarState.PEACE) {
            avatarImage = state.getWarAvatar();
        } else if (player.getInstanceState(currentTime) != 0) {
            avatarImage = core.getResources().getDrawable(R.drawable.guild_avatar_instance_thumb);
        }

        return avatarImage;
    }

    @Override
    public void onLogin() {
        // The layout with the mini shell is set before super.onLogin runs the shared setup.
        setContentViewWithMiniShell(R.layout.battle_list, R.drawable.brick_background);
        super.onLogin();
    }
}
