/*
 * After the common wall login, shows or hides the profile button from the "show_profile_button"
 * intent extra; the extra defaults to true, so callers that leave it out still get the button.
 */
package ata.squid.kaw.social;

import android.view.View;

import ata.core.clients.RemoteClient;
import ata.squid.common.social.WallCommonActivity;
import ata.squid.kaw.R;

public class WallActivity extends WallCommonActivity {
    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        Boolean showProfileButton= getIntent().getBooleanExtra("show_profile_button", true);
        findViewById(R.id.wall_profile_button).setVisibility(showProfileButton ? View.VISIBLE : View.GONE);
    }
}
