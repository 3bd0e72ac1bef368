/*
 * Finishes this speedup popup as soon as login completes instead of running the shared popup's
 * login step.
 */
package ata.squid.kaw.store;

import ata.core.clients.RemoteClient;
import ata.squid.common.store.SpeedupPopupCommonActivity;

public class SpeedupPopupActivity extends SpeedupPopupCommonActivity {
    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        finish();
    }
}
