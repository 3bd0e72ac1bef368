/*
 * Finishes an email change with the code collected by the base activity. The code and request
 * token go to the account manager while a progress dialog is shown. Success opens the email-change
 * success screen. Failure shows the server's friendly message and clears the code boxes for
 * another try.
 */
package ata.squid.common.link.verification;

import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.R;
import ata.squid.common.link.success.ChangeEmailSuccessCommonActivity;
import ata.squid.common.widget.SkinnedProgressDialog;

public class ChangeEmailVerificationCommonActivity extends VerificationBaseActivity {

    @Override
    protected void onInputVerificationCode(String verificationCode) {
        final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(ChangeEmailVerificationCommonActivity.this, "Loading...");
        core.ataAccountManager.completeEmailChange(requestAuthToken, verificationCode, new RemoteClient.Callback<Void>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // The message is shown before the dialog is hidden; setErrorMessageText also
                // empties all six boxes and moves focus to the first one.
                setErrorMessageText(failure.friendlyMessage.toString());
                ActivityUtils.hideProgressDialog(dialog);
            }

            @Override
            public void onSuccess(Void result) throws RemoteClient.FriendlyException {
                ActivityUtils.hideProgressDialog(dialog);
                Intent intent = ActivityUtils.appIntent(ChangeEmailSuccessCommonActivity.class);
                // This activity is not finished here, but back from the success screen goes home
                // with CLEAR_TOP.
                startActivity(intent);
            }
        });
    }

    @Override
    protected void setupVerificationInstructions() {
        verificationInstructions.setText(R.string.settings_page_account_verify_email_change_instructions);
    }
}
