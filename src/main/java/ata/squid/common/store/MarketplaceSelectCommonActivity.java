/*
 * Declares a logged-in screen whose login hook does nothing, adding no behavior of its own.
 */
package ata.squid.common.store;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;

public class MarketplaceSelectCommonActivity extends BaseActivity {
    protected void onLogin() throws RemoteClient.FriendlyException {
    }
}
