/*
 * Confirms a finished email change by putting the email-change text on the shared success screen.
 */
package ata.squid.common.link.success;

import ata.squid.common.R;

public class ChangeEmailSuccessCommonActivity extends AccountSuccessBaseActivity {
    
    @Override
    protected void setMessageText() {
        message.setText(R.string.settings_page_account_email_change_success_text);
    }
}
