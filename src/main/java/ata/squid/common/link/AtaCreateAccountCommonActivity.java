/*
 * Collects an email and password to create an account that signs in with a password. onLogin
 * builds the screen and can prefill it from the "email" and "marketingConsent" extras. It also
 * wires the sign-up button, which checks that both fields are non-empty before calling
 * submitCreateAccount. submitCreateAccount sends the marketing consent for the email, then the
 * create-account request. On success it opens the email-sent screen in its verify mode and closes
 * this screen.
 */
package ata.squid.common.link;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.widget.InfoAlertDialog;

public class AtaCreateAccountCommonActivity extends BaseActivity {
    /**
     * Both strings are refreshed on every sign-up click; submitCreateAccount reads the text views
     * again rather than these fields.
     */
    String emailString;
    String passwordString;

    @Injector.InjectView(R.id.ata_create_account_email)
    private TextView email;
    @Injector.InjectView(R.id.ata_create_account_password)
    private TextView password;
    @Injector.InjectView(R.id.ata_create_account_sign_up)
    private TextView signUpButton;
    @Injector.InjectView(R.id.ata_create_account_login)
    private TextView loginButton;
    @Injector.InjectView(R.id.ata_create_account_marketing_checkbox)
    private CheckBox marketingCheckbox;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.ata_create_account);
        setTitle("Sign Up");

        // Login just finishes this screen, returning to whichever screen started it.
        loginButton.setOnClickListener(view -> finish());
        if (getIntent().hasExtra("email")) {
            email.setText(getIntent().getCharSequenceExtra("email"));
            // When an email is passed in, focus moves straight to the password field.
            password.requestFocus();
        }

        if (getIntent().hasExtra("marketingConsent")) {
            marketingCheckbox.setChecked(getIntent().getBooleanExtra("marketingConsent", false));
        }

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailString = email.getText().toString();
                passwordString = password.getText().toString();

                String message = null;
                // Email is checked before password, so if both are blank only the email message is
                // shown.
                if (emailString.length() == 0)
                    message = getString(R.string.ata_create_account_nonempty_email_restriction);
                else if (passwordString.length() == 0)
                    message = getString(R.string.ata_create_account_nonempty_password_restriction);

                if (message == null)
                    submitCreateAccount();
                else {
                    // The password is cleared on any validation failure, e.g. a blank email with a
                    // typed password still loses the password.
                    password.setText("");

                    InfoAlertDialog dialog = new InfoAlertDialog(AtaCreateAccountCommonActivity.this);
                    dialog.setTitle(R.string.ata_create_account_bad_form_title);
                    dialog.setMessage(message);
                    // Together with setCancel(false) below, this leaves the OK button as the only
                    // way to close the dialog.
                    dialog.setCancelable(false);
                    dialog.setOkButton(ActivityUtils.tr(R.string._ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setCancel(false);
                    dialog.show();
                }
            }
        });
    }

    void submitCreateAccount() {

        // Consent is sent first, keyed by the current email text; its result is ignored and
        // nothing below depends on its outcome.
        core.loginManager.updateMarketingConsent(
                email.getText().toString(),
                marketingCheckbox.isChecked(),
                new ProgressCallback<Void>() {
                    @Override
                    protected void onResult(Void result) {
                    }
                });

        core.linkManager.ataCreateAccount(email.getText().toString(), password.getText().toString(),
                new ProgressCallback<Void>("Creating account...") {

                    @Override
                    protected void onResult(Void result) throws RemoteClient.FriendlyException {

                        // The shared polling connection is unbound once and then nulled, so a
                        // later check on this field will not unbind it a second time.
                        if (pollingServiceConnection != null) {
                            unbindService(pollingServiceConnection);
                            pollingServiceConnection = null;
                        }

                        Intent intent = ActivityUtils.appIntent(EmailSentCommonActivity.class);
                        Bundle bundle = new Bundle();
                        // The "type" extra tells the email-sent screen which variant to show, here
                        // the verification one.
                        bundle.putInt("type", getResources().getInteger(R.integer.email_sent_type_verify));
                        bundle.putString("email", email.getText().toString());
                        intent.putExtras(bundle);
                        startActivity(intent);

                        // Finishing means Back from the email-sent screen does not return to the
                        // filled-in form.
                        finish();
                    }
                });
    }
}
