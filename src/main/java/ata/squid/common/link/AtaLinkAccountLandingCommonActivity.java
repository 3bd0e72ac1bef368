/*
 * Login landing screen that asks only for an email and chooses the login route from the methods
 * registered for it. The email can be prefilled from a "prevParams" bundle. On login it fetches
 * the email's login methods. An email-only account gets a magic link through magicLinkLogin; every
 * other case opens the password screen with the email as "username".
 */
package ata.squid.common.link;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.models.link.MagicLinkResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtaLinkAccountLandingCommonActivity extends BaseActivity {

    @Injector.InjectView(R.id.ata_link_account_landing_email)
    public TextView emailField;
    @Injector.InjectView(R.id.ata_link_account_landing_login)
    public View loginButton;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.ata_link_account_landing);
        setTitle("Login");

        if (getIntent().hasExtra("prevParams")) {
            Bundle params = getIntent().getBundleExtra("prevParams");
            // The prefill reads "username" from the nested bundle, not from a top-level extra.
            emailField.setText(params.getCharSequence("username"));
        }

        loginButton.setOnClickListener(view -> {
            // The button stays disabled only while the method lookup is pending; both callbacks
            // re-enable it before doing anything else.
            loginButton.setEnabled(false);

            // The username is captured at click time and reused for whichever route is chosen.
            String username = emailField.getText().toString();
            core.loginManager.getAtaIdLoginMethods(emailField.getText().toString(), new RemoteClient.Callback<JSONObject>() {
                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    loginButton.setEnabled(true);
                    ActivityUtils.makeToast(AtaLinkAccountLandingCommonActivity.this, "Failed to get login method", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(JSONObject obj) {
                    loginButton.setEnabled(true);
                    try {
                        JSONArray methods = obj.getJSONArray("methods");
                        boolean hasPassword = false;
                        boolean hasEmail = false;
                        // check which login methods this email has
                        for (int i = 0; i < methods.length(); i++) {
                            // Entries other than "password" and "email" are ignored.
                            if (methods.getString(i).equals("password")) {
                                hasPassword = true;
                            } else if (methods.getString(i).equals("email")) {
                                hasEmail = true;
                            }
                        }
                        // This reduces to hasEmail and not hasPassword, e.g. ["email"] sends a
                        // magic link, while ["password","email"], [] or only unknown methods open
                        // the password screen.
                        if (!hasPassword && (hasPassword || hasEmail)) {
                            // handle login via magiclink
                            magicLinkLogin(username);
                        } else {
                            // handle login via password
                            Intent intent = ActivityUtils.appIntent(AtaLinkAccountCommonActivity.class);
                            intent.putExtra("username", username);
                            startActivity(intent);
                        }
                    } catch (JSONException ex) {
                        // A malformed response returns without feedback; the button is already
                        // enabled again.
                        return;
                    }
                }
            });
        });
    }

    protected void magicLinkLogin(String username) {
        // Result codes other than the two handled below produce no feedback. On success both a
        // toast and the login variant of the email-sent screen appear, and this screen stays open.
        core.linkManager.sendMagicLink(username, new ProgressCallback<MagicLinkResult>() {
            @Override
            protected void onResult(MagicLinkResult result) {
                if (result.result == getResources().getInteger(R.integer.email_does_not_exist)) {
                    // show toast
                    ActivityUtils.makeToast(AtaLinkAccountLandingCommonActivity.this, "This email is not registered.", Toast.LENGTH_LONG).show();
                } else if (result.result == getResources().getInteger(R.integer.magic_link_sent)) {
                    // show toast
                    ActivityUtils.makeToast(AtaLinkAccountLandingCommonActivity.this, "Check your email inbox to login!", Toast.LENGTH_LONG).show();
                    Intent intent = ActivityUtils.appIntent(EmailSentCommonActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", getResources().getInteger(R.integer.email_sent_type_login));
                    bundle.putString("email", username);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }
}
