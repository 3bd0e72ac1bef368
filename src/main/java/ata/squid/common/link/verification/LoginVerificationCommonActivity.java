/*
 * Collects a login verification code and hands it back to the activity that started this one
 * instead of calling the server. The screen does not require a logged-in user, hides the
 * change-email option and adds no action bar actions.
 */
package ata.squid.common.link.verification;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import ata.common.ActionBar;
import ata.core.clients.RemoteClient;
import ata.squid.common.R;

public class LoginVerificationCommonActivity extends VerificationBaseActivity {

    @Override
    protected void onInputVerificationCode(String verificationCode) {
        // The caller must read back these exact keys. The expiry may differ from the one passed in
        // if a new code was requested on this screen.
        Intent intent = new Intent();
        intent.putExtra("request_auth_token", requestAuthToken);
        intent.putExtra("verification_code", verificationCode); 
        intent.putExtra("code_expiration_time", verificationCodeExpiration);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        
        changeEmailView.setVisibility(View.GONE);
    }

    @Override
    protected void setupActionBarActions(ActionBar actionBar) {
        // no action bar actions on this screen
    }

    @Override
    protected void setupVerificationInstructions() {
        verificationInstructions.setText(R.string.settings_page_account_verify_login_instructions);
    }
    
    @Override
    protected boolean requiresLogin() {
        // This screen is part of logging in, so it reports that it does not need a login.
        return false;
    }
}
