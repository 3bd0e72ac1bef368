/*
 * UI-bound callback for a rejected guild invitation: on success it marks the invitation removed
 * and saves it through the news store, so the notice is no longer pinned or important, and no
 * dialog is shown.
 */
package ata.squid.core.models.notice;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;

class IgnoreInviteCallback extends BaseActivity.UICallback<Void> {

    final GuildInvitationNotice invitation;
    IgnoreInviteCallback(GuildInvitationNotice invitation, BaseActivity activity) {
        activity.super();
        this.invitation = invitation;
    }

    @Override
    protected void onResult(Void result) throws RemoteClient.FriendlyException {
        invitation.data.removed = true;
        invitation.core.newsStore.updateNotice( invitation );
    }
}
