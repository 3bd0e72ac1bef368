/*
 * Click handler that shows an ignore prompt naming the invite's guild and passes the stored
 * listener to the confirmation dialog. The notice and listener are fixed when the handler is
 * built.
 */
package ata.squid.core.models.notice;

import android.view.View;

import ata.common.ActivityUtils;

/**
 * Click handler that asks for confirmation before ignoring a guild invite; listener runs only if
 * the user confirms.
 */
public final class GuildInvitationNoticeConfirmIgnoreClickListener implements View.OnClickListener {
    public final GuildInvitationNotice notice;
    public final View.OnClickListener listener;

    public GuildInvitationNoticeConfirmIgnoreClickListener(GuildInvitationNotice guildInvitationNotice, View.OnClickListener onClickListener) {
        this.notice = guildInvitationNotice;
        this.listener = onClickListener;
    }

    /**
     * The clicked view is ignored. Nothing is done before the dialog opens, and the listener is
     * handed on, not called here.
     */
    @Override
    public final void onClick(View view) {
        // The guild name comes from the notice data when clicked.
        ActivityUtils.showConfirmationDialog(this.notice.baseActivity, String.format("Ignore invite from %s?", new Object[]{this.notice.data.guildName}), this.listener);
    }
}
