/*
 * Shows one finished guild war between a requesting guild and an accepting guild. onLogin builds
 * the two panel controllers and parses a GuildWar from the JSON in the "guild_war" extra.
 * refreshWithGuildWar then hands the war to both controllers, marks the winning side and wires the
 * two stats buttons. Each button opens GuildHistoryWarMemberStatsCommonActivity for its guild. If
 * the war is missing or cannot be parsed, an alert is shown instead, and dismissing it finishes
 * the activity.
 */
package ata.squid.common.guild;

import android.content.Intent;
import android.view.View;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.guild.panel.WarOpponentPanelViewController;
import ata.squid.common.guild.panel.WarStatsPanelController;
import ata.squid.core.models.guild.GuildWar;

import org.json.JSONObject;

public class GuildHistoryWarDetailsCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.war_opponents)
    public View warOpponentPanel;

    @Injector.InjectView(R.id.war_history_stats)
    public View memberStatsPanel;

    @Injector.InjectView(R.id.accepting_guild_victory)
    public View acceptingGuildVictory;

    @Injector.InjectView(R.id.requesting_guild_victory)
    public View requestingGuildVictory;

    @Injector.InjectView(R.id.view_requesting_guild_stats)
    public View viewRequestingGuildStats;

    @Injector.InjectView(R.id.view_accepting_guild_stats)
    public View viewAcceptingGuildStats;

    private GuildWar guildWar = null;

    WarOpponentPanelViewController warOpponentPanelController = null;

    WarStatsPanelController memberStatsPanelController = null;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithChatShell(R.layout.guild_history_war_detail);
        setTitle(R.string.guild_war_history_title);
        // Both controllers are created before refreshWithGuildWar, which calls them, and after the
        // layout exists, so they receive the injected panel views.
        warOpponentPanelController = new WarOpponentPanelViewController(
                warOpponentPanel);
        memberStatsPanelController = new WarStatsPanelController(this,
                memberStatsPanel);

        if (getIntent().hasExtra("guild_war")) {
            String warStr = getIntent().getExtras().getString("guild_war");
            try {
                // Any exception from parsing or model creation leaves guildWar null, and
                // refreshWithGuildWar then shows the invalid-war alert.
                guildWar = Model.create(GuildWar.class, new JSONObject(warStr));
            } catch (Exception e) {
                guildWar = null;
            }
        }
        refreshWithGuildWar();
    }

    protected void refreshWithGuildWar() {
        if (guildWar == null) {
            ActivityUtils.showAlertDialog(this,
                    getString(R.string.guild_history_invalid_war),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
            return;
        }

        warOpponentPanelController.updateWithWar(guildWar);
        memberStatsPanelController.updateWithWar(guildWar);

        // Both victory marks are reset first; INVISIBLE keeps their layout space. If
        // winningGuildId matches neither guild, both stay hidden.
        requestingGuildVictory.setVisibility(View.INVISIBLE);
        acceptingGuildVictory.setVisibility(View.INVISIBLE);

        int winningGuildId = guildWar.winningGuildId;
        if (winningGuildId == guildWar.requestingGuildId) {
            requestingGuildVictory.setVisibility(View.VISIBLE);
        } else if (winningGuildId == guildWar.acceptingGuildId) {
            acceptingGuildVictory.setVisibility(View.VISIBLE);
        }

        // One listener serves both buttons and tells them apart by view identity. Any other view
        // leaves guildId at 0, so no activity is started.
        View.OnClickListener statsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int guildId = 0;
                if (v == viewRequestingGuildStats) {
                    guildId = guildWar.requestingGuildId;
                } else if (v == viewAcceptingGuildStats) {
                    guildId = guildWar.acceptingGuildId;
                }
                if (guildId != 0) {
                    // guild_id and war_id are the extras that
                    // GuildHistoryWarMemberStatsCommonActivity reads in updateProfileView; it
                    // rejects either one if it is zero.
                    Intent intent = ActivityUtils.appIntent(GuildHistoryWarMemberStatsCommonActivity.class);
                    intent.putExtra("guild_id", guildId);
                    intent.putExtra("war_id", guildWar.id);
                    intent.putExtra("show_mithril", true);
                    startActivity(intent);
                }
            }
        };
        viewRequestingGuildStats.setOnClickListener(statsClickListener);
        viewAcceptingGuildStats.setOnClickListener(statsClickListener);
    }
}
