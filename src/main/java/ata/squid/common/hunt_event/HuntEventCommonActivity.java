/*
 * An activity whose onLogin override is empty, so nothing extra is loaded after login.
 */
package ata.squid.common.hunt_event;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;

public class HuntEventCommonActivity extends BaseActivity {

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
    }

}
