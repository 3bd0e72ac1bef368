/*
 * Click handler that builds an accept prompt from the notice and the account's guild info, then
 * shows a confirmation dialog with the given listener. The notice and listener are fixed when the
 * handler is built, but the guild names are read at each click. The listener is passed on to the
 * dialog, not called here.
 */
package ata.squid.core.models.notice;

import android.view.View;

import ata.common.ActivityUtils;

/**
 * Click handler that confirms accepting a guild invite, warning when the player would leave a
 * current club.
 */
public final class GuildInvitationNoticeConfirmAcceptClickListener implements View.OnClickListener {
    public final GuildInvitationNotice notice;
    public final View.OnClickListener listener;

    public GuildInvitationNoticeConfirmAcceptClickListener(GuildInvitationNotice guildInvitationNotice, View.OnClickListener onClickListener) {
        this.notice = guildInvitationNotice;
        this.listener = onClickListener;
    }

    @Override
    public final void onClick(View view) {
        // The plain prompt is used when there is no guild info or no guild name; otherwise the
        // current club is named.
        String str = (this.notice.core.accountStore.getGuildInfo() == null || this.notice.core.accountStore.getGuildInfo().guildName == null) ? String.format("Accept invite from %s?", new Object[]{this.notice.data.guildName}) : String.format("Accept invite from %s? You will quit your current club %s.", new Object[]{this.notice.data.guildName, this.notice.core.accountStore.getGuildInfo().guildName});
        ActivityUtils.showConfirmationDialog(this.notice.baseActivity, str, this.listener);
    }
}
