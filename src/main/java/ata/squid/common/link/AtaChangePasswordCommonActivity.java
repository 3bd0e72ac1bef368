/*
 * Checks the new password and its confirmation, then asks core.ataAccountManager to change the
 * password for the username passed under ATA_USERNAME. A progress dialog covers the request.
 * Success opens the success screen, and failure clears all three fields and shows the server's
 * message. The strings read in the click handler are stored in fields because submitChangePassword
 * reads them.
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
import ata.squid.common.link.success.ChangePasswordSuccessCommonActivity;
import ata.squid.common.widget.SkinnedProgressDialog;

public class AtaChangePasswordCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.ata_change_password_current_password) protected TextView currentPassword;
    @Injector.InjectView(R.id.ata_change_password_new_password) protected TextView newPassword;
    @Injector.InjectView(R.id.ata_change_password_confirm_password) protected TextView confirmPassword;
    @Injector.InjectView(R.id.error_message_text) private TextView errorMessageText;
    @Injector.InjectView(R.id.ata_change_password_submit) protected Button submitButton;
    
    protected String ataUsernameString;
    protected String currentPasswordString;
    protected String newPasswordString;
    protected String confirmPasswordString;
    
    
    private void showErrorMessage(String message) {
        errorMessageText.setVisibility(View.VISIBLE);
        errorMessageText.setText(message);
    }
    
    @Override
    protected void onLogin() {
        setContentViewWithActionBarShell(R.layout.ata_change_password);
        setTitle(R.string.ata_change_password_title);
        // The username is read here and used later by submitChangePassword.
        ataUsernameString = getIntent().getStringExtra(AtaAccountCommonActivity.ATA_USERNAME);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentPasswordString = currentPassword.getText().toString();
                newPasswordString = newPassword.getText().toString();
                confirmPasswordString = confirmPassword.getText().toString();
                String message;
                // The empty-field message appears only when both new fields are empty. If only one
                // is empty, the mismatch check below reports it, and the current password is never
                // checked on the device.
                if (newPasswordString.length() == 0 && confirmPasswordString.length() == 0) {
                    message = getString(R.string.ata_change_password_nonempty_restriction);
                }
                else if (!newPasswordString.equals(confirmPasswordString)) {
                    message = getString(R.string.ata_change_password_confirmation_failure);
                }
                else {
                    message = null;
                }
                if (message == null) {
                    submitChangePassword();
                }
                else {
                    // A validation failure keeps the current password but clears the two
                    // new-password fields.
                    newPassword.setText("");
                    confirmPassword.setText("");
                    showErrorMessage(message);
                }
            }
        });
    }
    
    protected void submitChangePassword() {
        // Earlier error text is cleared, but the error view's visibility is left as it was.
        errorMessageText.setText("");
        final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(this, "Loading...");
        core.ataAccountManager.changePassword(ataUsernameString, currentPasswordString, newPasswordString, new RemoteClient.Callback<Void>() {
            @Override
            public void onFailure(RemoteClient.Failure e) {
                // A server failure clears all three fields, including the current password.
                currentPassword.setText("");
                newPassword.setText("");
                confirmPassword.setText("");
                showErrorMessage(e.friendlyMessage.toString());
                ActivityUtils.hideProgressDialog(dialog);
            }
            @Override
            public void onSuccess(Void result) throws RemoteClient.FriendlyException {
                // The dialog is hidden before the success screen opens; this callback sends no
                // extras.
                ActivityUtils.hideProgressDialog(dialog);
                Intent intent = ActivityUtils.appIntent(ChangePasswordSuccessCommonActivity.class);
                startActivity(intent);
            }   
        });
    }

}
