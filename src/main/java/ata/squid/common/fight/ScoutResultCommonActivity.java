/*
 * Declares a logged-in activity whose login handler is empty, so it loads and shows nothing.
 */
package ata.squid.common.fight;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;

public class ScoutResultCommonActivity extends BaseActivity {

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {

    }
}
