/*
 * Login form that makes no network call itself: onConfirm returns the typed username and password
 * to the caller as the activity result and finishes. A caller can prefill the username through
 * ATA_INITIAL_USERNAME. A result from a child started with request code ATA_LOGIN_VERIFICATION is
 * passed back unchanged.
 */
package ata.squid.common.link.connect;

import android.content.Intent;

import ata.common.ActionBar;
import ata.core.clients.RemoteClient;
import ata.squid.common.R;

public class LoginAccountCommonActivity extends AccountBaseActivity {
    public static final String ATA_INITIAL_USERNAME = "ATA_INITIAL_USERNAME";
    public static int ATA_LOGIN_VERIFICATION = 191;
    
    @Override
    protected void setupActionBarActions(ActionBar actionBar) {
        //no actionbar actions on login
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only an OK result for this request code is forwarded and closes the screen; anything
        // else leaves it open.
        if(requestCode == ATA_LOGIN_VERIFICATION && resultCode == RESULT_OK) {
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onConfirm() {
        final String username = usernameInput.getText().toString();
        final String password = passwordInput.getText().toString();
        final Intent intent = new Intent();
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.ata_account_login);

        if(getIntent().hasExtra(ATA_INITIAL_USERNAME)) {
            // Set before super.onLogin, whose setupInputFields copies savedUsername into the
            // username field.
            savedUsername = getIntent().getStringExtra(ATA_INITIAL_USERNAME);
        }
        
        super.onLogin();
    }
    
    @Override
    protected boolean requiresLogin() {
        return false;
    }
}
