/*
 * An activity built on BaseActivity whose onLogin hook does nothing, so finishing a login triggers
 * no extra work here.
 */
package ata.squid.common.video_reward;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;

public class GiftBoxRewardCommonActivity extends BaseActivity {

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        // Intentionally blank.
    }
}
