/*
 * Remote callback for rejecting an invite without an activity: on success it flags the invitation
 * notice removed and saves it to the news store, and a failure is silently ignored.
 */
package ata.squid.core.models.notice;

import ata.core.clients.RemoteClient;

class DismissInviteCallback implements RemoteClient.Callback<Void> {

    final GuildInvitationNotice invitation;

    DismissInviteCallback(final GuildInvitationNotice invitation) {
        this.invitation = invitation;
    }

    @Override
    public void onSuccess(Void result) throws RemoteClient.FriendlyException {
        invitation.data.removed = true;
        invitation.core.newsStore.updateNotice( invitation );
    }

    @Override
    public void onFailure(RemoteClient.Failure e) { }
}
