/*
 * Sign-up landing screen for passwordless sign-up by emailed link, with a redirect to password
 * sign-up. The email-only button trims the email and requires it to be non-empty, then calls
 * createAccountOnlyEmail. That method looks up the email's existing login methods and offers the
 * login landing screen if any are found. Otherwise it calls submitCreateAccountOnlyEmail, which
 * sends the marketing consent and a magic-link request. The magic-link result code then picks
 * either a toast or the email-sent screen. The password redirect carries the typed email and the
 * consent choice over to AtaCreateAccountCommonActivity.
 */
package ata.squid.common.link;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.core.models.link.MagicLinkResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtaCreateAccountLandingCommonActivity extends BaseActivity {

    @Injector.InjectView(R.id.ata_create_account_landing_email)
    TextView email;
    @Injector.InjectView(R.id.ata_create_account_landing_marketing_checkbox)
    private CheckBox marketingCheckbox;
    @Injector.InjectView(R.id.ata_create_account_landing_password_redirect)
    private Button passwordRedirectButton;
    @Injector.InjectView(R.id.ata_create_account_landing_sign_up_only_email)
    private TextView signUpButtonOnlyEmail;
    @Injector.InjectView(R.id.ata_create_account_landing_login)
    private TextView loginButton;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.ata_create_account_landing);
        setTitle("Sign Up");

        loginButton.setOnClickListener(view -> finish());

        // Html.fromHtml renders the label underlined, so the button reads as a text link.
        passwordRedirectButton.setText(Html.fromHtml("<u>Sign up with a password instead</u>"));
        passwordRedirectButton.setOnClickListener(view -> {
            Intent intent = ActivityUtils.appIntent(AtaCreateAccountCommonActivity.class);
            // The email is passed only if it is non-blank after trimming, although the untrimmed
            // text is what gets sent; the password screen prefills and focuses only when this
            // extra exists. Consent is always passed.
            if (! email.getText().toString().trim().equals(""))
                intent.putExtra("email", email.getText().toString());
            intent.putExtra("marketingConsent", marketingCheckbox.isChecked());
            startActivity(intent);
        });

        signUpButtonOnlyEmail.setOnClickListener(view -> {
            String emailString = email.getText().toString().trim();
            // Writing the trimmed value back matters because createAccountOnlyEmail and
            // submitCreateAccountOnlyEmail read the email from the view, not from this local.
            email.setText(emailString);

            String message = null;
            if (emailString.length() == 0) {
                message = getString(R.string.ata_create_account_nonempty_email_restriction);
            }

            if (message == null) {
                // This calls submitCreateAccountOnlyEmail() in its callback
                createAccountOnlyEmail();
            } else {
                // The same modal dialog as on the password screen; with no password field here,
                // nothing is cleared.
                InfoAlertDialog dialog = new InfoAlertDialog(this);
                dialog.setTitle(R.string.ata_create_account_bad_form_title);
                dialog.setMessage(message);
                dialog.setCancelable(false);
                dialog.setCancel(false);
                dialog.setOkButton(ActivityUtils.tr(R.string._ok), view1 -> dialog.dismiss());
                dialog.show();
            }
        });
    }

    void createAccountOnlyEmail() {
        // The callback expects a JSON object holding a "methods" array of method names for this
        // email.
        core.loginManager.getAtaIdLoginMethods(email.getText().toString(), new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                ActivityUtils.makeToast(AtaCreateAccountLandingCommonActivity.this, "Failed to get login method", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    JSONArray methods = obj.getJSONArray("methods");
                    boolean hasPassword = false;
                    boolean hasEmail = false;
                    // check which login methods this email already has
                    for (int i = 0; i < methods.length(); i++) {
                        // Only "password" and "email" are recognised and others are ignored; e.g.
                        // ["email"] sets hasEmail and leads to the already-registered dialog.
                        if (methods.getString(i).equals("password")) {
                            hasPassword = true;
                        } else if (methods.getString(i).equals("email")) {
                            hasEmail = true;
                        }
                    }
                    // Either known method means an account already exists. Yes opens the login
                    // landing screen with the email as a "username" extra; cancel does nothing.
                    if (hasPassword || hasEmail) {
                        ActivityUtils.showConfirmationDialog(AtaCreateAccountLandingCommonActivity.this,
                                "This email has been used to register an ATA ID. Try login instead?",
                                R.string.yes, R.string._cancel, dialog -> {
                                    Intent intent = ActivityUtils.appIntent(AtaLinkAccountLandingCommonActivity.class);
                                    if (!email.getText().toString().trim().equals(""))
                                        intent.putExtra("username", email.getText().toString());
                                    startActivity(intent);
                                }, dialog -> {
                        }, "Account already exists");
                    } else {
                        // Sign-up goes ahead only when no known method came back, including an
                        // empty array.
                        submitCreateAccountOnlyEmail();
                    }
                } catch (JSONException ex) {
                    // A missing "methods" array or a non-string entry ends the handler with no
                    // message and no sign-up.
                    return;
                }
            }
        });
    }

    void submitCreateAccountOnlyEmail() {
        // The consent result is ignored and the magic-link request below does not wait on it.
        core.loginManager.updateMarketingConsent(
                email.getText().toString(),
                marketingCheckbox.isChecked(),
                new ProgressCallback<Void>() {
                    @Override
                    protected void onResult(Void result) {
                    }
                });

        core.linkManager.sendMagicLink(email.getText().toString(), new ProgressCallback<MagicLinkResult>() {

            @Override
            protected void onResult(MagicLinkResult result) {
                // The result code is compared with integer resources. A code matching none of the
                // three produces no feedback, and even on success this screen stays open.
                if (result.result == getResources().getInteger(R.integer.account_already_linked)) {
                    // show toast
                    ActivityUtils.makeToast(AtaCreateAccountLandingCommonActivity.this, getString(R.string.send_magic_link_already_linked), Toast.LENGTH_LONG).show();
                } else if (result.result == getResources().getInteger(R.integer.max_magic_link_request_reached)) {
                    // show toast
                    ActivityUtils.makeToast(AtaCreateAccountLandingCommonActivity.this, getString(R.string.send_magic_link_max_request_reached), Toast.LENGTH_LONG).show();
                } else if (result.result == getResources().getInteger(R.integer.magic_link_sent)) {
                    Intent intent = ActivityUtils.appIntent(EmailSentCommonActivity.class);
                    Bundle bundle = new Bundle();
                    // The sign-up variant of the email-sent screen is requested here.
                    bundle.putInt("type", getResources().getInteger(R.integer.email_sent_type_sign_up));
                    bundle.putString("email", email.getText().toString());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }
}
