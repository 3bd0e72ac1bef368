/*
 * Reuses the shared guild member title screen and, after its login step, relabels the send button
 * "Set".
 */
package ata.squid.kaw.guild;

import android.widget.TextView;

import ata.core.clients.RemoteClient;
import ata.squid.common.guild.GuildMemberTitleCommonActivity;

public class GuildMemberTitleActivity extends GuildMemberTitleCommonActivity {

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        ((TextView)sendButton).setText("Set");
    }
}
