/*
 * Confirms a password change and unbinds the polling service connection before the shared go-home
 * step runs.
 */
package ata.squid.common.link.success;

import ata.squid.common.R;

public class ChangePasswordSuccessCommonActivity extends AccountSuccessBaseActivity {
    
    @Override
    protected void goHome() {
        if (pollingServiceConnection != null) {
            unbindService(pollingServiceConnection);
            // Resetting the field means a later goHome call skips the unbind instead of unbinding
            // the same connection twice.
            pollingServiceConnection = null;
        }
        super.goHome();
    }
    
    @Override
    protected void setMessageText() {
        message.setText(R.string.settings_page_account_password_change_success_text);
    }
}
