/*
 * Reuses the shared status-message screen, relabelling its send button "Set" after the parent's
 * own login setup has run.
 */
package ata.squid.kaw.profile;

import android.widget.TextView;

import ata.core.clients.RemoteClient;
import ata.squid.common.profile.SetStatusMessageCommonActivity;
import ata.squid.kaw.R;

public class SetStatusMessageActivity extends SetStatusMessageCommonActivity {

	@Override
	protected void onLogin() throws RemoteClient.FriendlyException {
		super.onLogin();
		((TextView) findViewById(R.id.post_message_send)).setText("Set");
	}

}
