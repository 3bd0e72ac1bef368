/*
 * Collects a new email address and the password, checks that both are filled in, then asks
 * core.ataAccountManager to start an email change from the current address. A progress dialog
 * covers the request. On success it opens the verification screen with the request token and code
 * expiration, and on failure it shows the server's message. The current address is the value
 * passed under the ATA_USERNAME extra.
 */
package ata.squid.common.link;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.link.verification.ChangeEmailVerificationCommonActivity;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.models.link.VerificationCodeInfo;

public class AtaChangeEmailCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.ata_change_email_current_email) private TextView currentEmail;
    @Injector.InjectView(R.id.ata_change_email_new_email) protected TextView newEmail;
    @Injector.InjectView(R.id.ata_change_email_password) protected TextView password;
    @Injector.InjectView(R.id.error_message_text) private TextView errorMessageText;
    @Injector.InjectView(R.id.ata_change_email_submit) protected Button submitButton;
    
    protected String currentEmailString;
    protected String newEmailString;
    protected String passwordString;
    
    
    /**
     * Makes the error text visible; nothing in this activity hides it again.
     */
    private void showErrorMessage(String message) {
        errorMessageText.setVisibility(View.VISIBLE);
        errorMessageText.setText(message);
    }
    
    private void submitChangeEmail() {
        // The dialog is hidden in both callbacks, so every outcome dismisses it.
        final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(this, "Loading...");
        // The arguments go in this order: current email, password, new email.
        core.ataAccountManager.initiateEmailChange(currentEmailString, passwordString, newEmailString, new RemoteClient.Callback<VerificationCodeInfo>() {

            @Override
            public void onFailure(RemoteClient.Failure e) {
                showErrorMessage(e.friendlyMessage.toString());
                ActivityUtils.hideProgressDialog(dialog);
            }

            @Override
            public void onSuccess(VerificationCodeInfo v) {
                ActivityUtils.hideProgressDialog(dialog);
                Intent intent = ActivityUtils.appIntent(ChangeEmailVerificationCommonActivity.class);
                // These extra keys are plain strings, so the verification activity must read the
                // same names.
                intent.putExtra("ATA_VERIFICATION_REQUEST_AUTH_TOKEN", v.requestAuthToken);
                intent.putExtra("ATA_VERIFICATION_CODE_EXPIRATION", v.codeExpirationTime);
                startActivity(intent);
            }
            
        });
    }

    @Override
    protected void onLogin() {
        setContentViewWithActionBarShell(R.layout.ata_change_email);
        setTitle(R.string.ata_change_email_title);
        // The account username passed under ATA_USERNAME is used as the current email.
        currentEmailString = getIntent().getStringExtra(AtaAccountCommonActivity.ATA_USERNAME);
        currentEmail.setText(currentEmailString);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newEmailString = newEmail.getText().toString();
                passwordString = password.getText().toString();
                String message = null;
                // Both checks set the same message, so an empty new email or an empty password
                // stops the submit in the same way.
                if (passwordString.length() == 0) {
                    message = getString(R.string.ata_change_email_nonempty_restriction);
                }
                if (newEmailString.length() == 0) {
                    message = getString(R.string.ata_change_email_nonempty_restriction);
                }
                if (message == null) {
                    submitChangeEmail();
                }
                else {
                    // On a validation failure both fields are cleared, even the one that was
                    // filled in.
                    password.setText("");
                    newEmail.setText("");
                    showErrorMessage(message);
                }
            }
        });
    }
}
