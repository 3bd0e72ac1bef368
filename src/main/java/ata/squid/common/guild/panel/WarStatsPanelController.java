/*
 * Renders war statistics for the requesting and accepting guilds side by side. Net plunder is
 * shown as a bare formatted number, while fights, steals, scouts and assassinates won are each
 * placed into a localized string template. A last-updated line shows how long ago the stats were
 * read. The views are injected in the constructor, and updateWithWar rewrites all eleven labels in
 * one pass.
 */
package ata.squid.common.guild.panel;

import android.view.View;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.guild.GuildWar;

public class WarStatsPanelController extends Injector.InjectorViewController {

    @Injector.InjectView(R.id.war_requesting_guild_net_plunder) public TextView requestingGuildNetPlunder;
    @Injector.InjectView(R.id.war_requesting_guild_fights) public TextView requestingGuildFights;
    @Injector.InjectView(R.id.war_requesting_guild_steals) public TextView requestingGuildSteals;
    @Injector.InjectView(R.id.war_requesting_guild_scouts) public TextView requestingGuildScouts;
    @Injector.InjectView(R.id.war_requesting_guild_assassinates) public TextView requestingGuildAssassinates;

    @Injector.InjectView(R.id.war_accepting_guild_net_plunder) public TextView acceptingGuildNetPlunder;
    @Injector.InjectView(R.id.war_accepting_guild_fights) public TextView acceptingGuildFights;
    @Injector.InjectView(R.id.war_accepting_guild_steals) public TextView acceptingGuildSteals;
    @Injector.InjectView(R.id.war_accepting_guild_scouts) public TextView acceptingGuildScouts;
    @Injector.InjectView(R.id.war_accepting_guild_assassinates) public TextView acceptingGuildAssassinates;

    @Injector.InjectView(R.id.war_stats_last_updated) public TextView warStatsLastUpdated;

    private BaseActivity parentActivity = null;

    public WarStatsPanelController(BaseActivity parentActivity, View view) {
        super(view, WarStatsPanelController.class);
        this.parentActivity = parentActivity;
    }

    /**
     * The war must not be null, since its fields are read straight away. Each count is run through
     * formatDecimal before it is placed into its string resource, so every number uses the same
     * formatting.
     */
    public void updateWithWar(GuildWar war) {

        requestingGuildNetPlunder.setText(TunaUtility.formatDecimal(war.requestingGuildPlunder));
        requestingGuildFights.setText(ActivityUtils.tr(R.string.guild_war_stats_fights, TunaUtility.formatDecimal(war.requestingGuildFightsWon)));
        requestingGuildSteals.setText(ActivityUtils.tr(R.string.guild_war_stats_steals, TunaUtility.formatDecimal(war.requestingGuildStealsWon)));
        requestingGuildScouts.setText(ActivityUtils.tr(R.string.guild_war_stats_scouts, TunaUtility.formatDecimal(war.requestingGuildScoutsWon)));
        requestingGuildAssassinates.setText(ActivityUtils.tr(R.string.guild_war_stats_assassinates, TunaUtility.formatDecimal(war.requestingGuildAssassinatesWon)));

        acceptingGuildNetPlunder.setText(TunaUtility.formatDecimal(war.acceptingGuildPlunder));
        acceptingGuildFights.setText(ActivityUtils.tr(R.string.guild_war_stats_fights, TunaUtility.formatDecimal(war.acceptingGuildFightsWon)));
        acceptingGuildSteals.setText(ActivityUtils.tr(R.string.guild_war_stats_steals, TunaUtility.formatDecimal(war.acceptingGuildStealsWon)));
        acceptingGuildScouts.setText(ActivityUtils.tr(R.string.guild_war_stats_scouts, TunaUtility.formatDecimal(war.acceptingGuildScoutsWon)));
        acceptingGuildAssassinates.setText(ActivityUtils.tr(R.string.guild_war_stats_assassinates, TunaUtility.formatDecimal(war.acceptingGuildAssassinatesWon)));

        // The age is measured against the application's server clock, not the device clock. For
        // example, a server time of 1000 and a readDate of 940 give 60, which formatDuration then
        // renders.
        long timeSinceLastUpdate = SquidApplication.sharedApplication.getCurrentServerTime() - war.readDate;
        // The cast keeps only the low 32 bits of the long, so the elapsed value is expected to fit
        // in an int.
        warStatsLastUpdated.setText(ActivityUtils.tr(R.string.guild_war_stats_last_updated, Utility.formatDuration((int)timeSinceLastUpdate)));
    }
}
