/*
 * Fills a two-label panel naming the guild that made a war request and the guild that accepted it,
 * from either an active war or a pending war request. Both update methods write the same pair of
 * labels, so whichever is called last decides what is shown, and each label receives both a
 * display name and a guild id.
 */
package ata.squid.common.guild.panel;

import android.view.View;

import ata.core.activity.Injector;
import ata.squid.common.R;
import ata.squid.common.widget.GuildNameTextView;
import ata.squid.core.models.guild.GuildWar;
import ata.squid.core.models.guild.GuildWarRequest;

public class WarOpponentPanelViewController extends Injector.InjectorViewController {

    @Injector.InjectView(R.id.war_requesting_guild) public GuildNameTextView requestingGuildLabel;
    @Injector.InjectView(R.id.war_accepting_guild) public GuildNameTextView acceptingGuildLabel;

    public WarOpponentPanelViewController(View view) {
        super(view, WarOpponentPanelViewController.class);
    }

    /**
     * A null war returns early and leaves the labels showing whatever they held before; they are
     * not cleared.
     */
    public void updateWithWar(GuildWar war) {
        if (war == null)
            return;

        requestingGuildLabel.setText(war.requestingGuildName);
        requestingGuildLabel.setGuildId(war.requestingGuildId);

        acceptingGuildLabel.setText(war.acceptingGuildName);
        acceptingGuildLabel.setGuildId(war.acceptingGuildId);
    }
    
    public void updateWithWarRequest(GuildWarRequest warRequest) {
        if (warRequest == null)
            return;
        
        requestingGuildLabel.setText(warRequest.requestingGuildName);
        requestingGuildLabel.setGuildId(warRequest.requestingGuildId);

        acceptingGuildLabel.setText(warRequest.acceptingGuildName);
        acceptingGuildLabel.setGuildId(warRequest.acceptingGuildId);
    }
}
