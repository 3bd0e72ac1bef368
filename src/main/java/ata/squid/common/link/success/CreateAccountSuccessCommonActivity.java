/*
 * Confirms a new account by showing the account-created text on the shared success screen.
 */
package ata.squid.common.link.success;

import ata.squid.common.R;

public class CreateAccountSuccessCommonActivity extends AccountSuccessBaseActivity {

    @Override
    protected void setMessageText() {
        message.setText(R.string.settings_page_account_success_text);
    }
}
