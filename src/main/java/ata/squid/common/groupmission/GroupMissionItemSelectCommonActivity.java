/*
 * Declares a logged-in activity whose onLogin body is empty, so nothing is loaded or shown.
 */
package ata.squid.common.groupmission;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;

public class GroupMissionItemSelectCommonActivity extends BaseActivity {

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {

    }
}
