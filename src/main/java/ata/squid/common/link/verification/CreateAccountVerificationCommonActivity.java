/*
 * Completes account creation from a verification code. A reCAPTCHA token is requested first, and
 * the code, token and request token are then sent to the account manager. The progress dialog
 * opened before the token request is handed through and hidden by whichever server callback runs.
 * Success unbinds the polling service and opens the account-created screen. Failure shows the
 * error and clears the inputs.
 */
package ata.squid.common.link.verification;

import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.R;
import ata.squid.common.link.success.CreateAccountSuccessCommonActivity;
import ata.squid.common.widget.SkinnedProgressDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class CreateAccountVerificationCommonActivity extends VerificationBaseActivity {
    
    /**
     * dialog is the one opened in onInputVerificationCode; both callbacks hide it, so callers must
     * not hide it themselves.
     */
    protected void completeAccountCreation(String verificationCode, String recaptchaToken, final SkinnedProgressDialog dialog) {
        core.ataAccountManager.completeAccountCreation(requestAuthToken, verificationCode, recaptchaToken,  new RemoteClient.Callback<Void>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                setErrorMessageText(failure.friendlyMessage.toString());
                ActivityUtils.hideProgressDialog(dialog);
            }

            @Override
            public void onSuccess(Void result) throws RemoteClient.FriendlyException {
                ActivityUtils.hideProgressDialog(dialog);
                // The null check and reset keep this activity from unbinding the same connection
                // twice.
                if (pollingServiceConnection != null) {
                    unbindService(pollingServiceConnection);
                    pollingServiceConnection = null;
                }
                Intent intent = ActivityUtils.appIntent(CreateAccountSuccessCommonActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onInputVerificationCode(final String verificationCode) {
        final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(CreateAccountVerificationCommonActivity.this, "Creating Account...");
        // The action name is passed to the reCAPTCHA manager along with the request so the token
        // is tied to this step.
        core.recaptchaManager.execute("complete_ata_id_creation").addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task tokenTask) {
                // A failed token task does not stop submission; completeAccountCreation is then
                // called with a null token.
                String recaptchaToken = tokenTask.isSuccessful() ? (String) tokenTask.getResult() : null;
                completeAccountCreation(verificationCode, recaptchaToken, dialog);
        }});
    }

    @Override
    protected void setupVerificationInstructions() {
        verificationInstructions.setText(R.string.settings_page_account_verify_create_instructions);
    }
}
