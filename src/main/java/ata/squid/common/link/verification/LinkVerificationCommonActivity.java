/*
 * Links users with a verification code: the entered code and request token go to the account
 * manager while a progress dialog is shown. Success unbinds the polling service and goes straight
 * back to home, clearing the activities above it. Failure shows the message and clears the boxes.
 * The change-email option is hidden on this screen.
 */
package ata.squid.common.link.verification;

import android.content.Intent;
import android.view.View;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.R;
import ata.squid.common.widget.SkinnedProgressDialog;

public class LinkVerificationCommonActivity extends VerificationBaseActivity {

    @Override
    protected void onInputVerificationCode(String verificationCode) {
        final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(LinkVerificationCommonActivity.this, "Loading...");
        core.ataAccountManager.completeLinkUsers(requestAuthToken, verificationCode, new RemoteClient.Callback<Void>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                setErrorMessageText(failure.friendlyMessage.toString());
                ActivityUtils.hideProgressDialog(dialog);
            }

            @Override
            public void onSuccess(Void result) throws RemoteClient.FriendlyException {
                ActivityUtils.hideProgressDialog(dialog);
                // Null check and reset keep the connection from being unbound twice by this
                // activity.
                if (pollingServiceConnection != null) {
                    unbindService(pollingServiceConnection);
                    pollingServiceConnection = null;
                }
                Intent intent = ActivityUtils.appIntent(HomeCommonActivity.class);
                // These are the same flags the success screens use. This activity is not finished
                // explicitly, so CLEAR_TOP only removes it when home already sits below it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();

        // This must come after super.onLogin, which sets the layout that holds changeEmailView.
        changeEmailView.setVisibility(View.GONE);
    }

    @Override
    protected void setupVerificationInstructions() {
        verificationInstructions.setText(R.string.settings_page_account_verify_login_instructions);
    }
}
