/*
 * Runs when an invite accept request made from an activity succeeds: it flags the invitation
 * notice removed, saves it through the news store, and shows a congratulation dialog on the
 * notice's activity.
 */
package ata.squid.core.models.notice;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.core.models.guild.GuildProfile;

class AcceptInviteCallback extends BaseActivity.UICallback<GuildProfile> {

    final GuildInvitationNotice invitation;

    AcceptInviteCallback(GuildInvitationNotice invitation, BaseActivity activity) {
        // UICallback is an inner class of BaseActivity, so this qualified super call supplies the
        // activity as its enclosing instance.
        activity.super();
        this.invitation = invitation;
    }

    @Override
    protected void onResult(GuildProfile result) throws RemoteClient.FriendlyException {
        invitation.data.removed = true;
        invitation.core.newsStore.updateNotice( invitation );
        ActivityUtils.showAlertDialog(
                invitation.baseActivity,
                String.format( "You've joined %s", invitation.data.guildName ),
                "Congrats!"
        );
    }
}
