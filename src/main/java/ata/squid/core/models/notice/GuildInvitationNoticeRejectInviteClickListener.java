/*
 * Click handler that sends the rejection for the notice's guild invite through the guild manager.
 * The guild id and invite id both come from the notice data, and a callback built on the same
 * notice gets the result.
 */
package ata.squid.core.models.notice;

import android.view.View;

import ata.squid.core.managers.GuildManager;

/**
 * Click handler that sends the rejection of the guild invite.
 */
public final class GuildInvitationNoticeRejectInviteClickListener implements View.OnClickListener {
    public final GuildInvitationNotice notice;

    public GuildInvitationNoticeRejectInviteClickListener(GuildInvitationNotice guildInvitationNotice) {
        this.notice = guildInvitationNotice;
    }

    @Override
    public final void onClick(View view) {
        // The chain reads notice.core and notice.data, so both must be set before the click;
        // otherwise a NullPointerException is thrown here.
        GuildInvitationNotice guildInvitationNotice = this.notice;
        GuildManager guildManager = guildInvitationNotice.core.guildManager;
        GuildInvitationNotice.Data data = guildInvitationNotice.data;
        // Needs both guildId and inviteId; the result goes to a callback bound to this notice.
        guildManager.rejectInvite(data.guildId, data.inviteId, new GuildInvitationNotice$4(guildInvitationNotice));
    }
}
