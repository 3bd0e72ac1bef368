/*
 * Password login used to link an account. It prefills the email from a "username" extra and offers
 * password recovery through a web page. The login button sends email and password to
 * ataGetSelections. The resulting map of integer keys to player lists goes to
 * LinkSelectionCommonActivity, together with the credentials, so the next step can finish the
 * link.
 */
package ata.squid.common.link;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.models.player.Player;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class AtaLinkAccountCommonActivity extends BaseActivity {

    @Injector.InjectView(R.id.ata_link_account_email)
    public TextView emailField;
    @Injector.InjectView(R.id.ata_link_account_password)
    public TextView passwordField;
    @Injector.InjectView(R.id.ata_link_account_login)
    public View loginButton;
    @Injector.InjectView(R.id.ata_link_account_password_recovery)
    public View passwordRecovery;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.ata_link_account);
        setTitle("Login");

        if (getIntent().hasExtra("username")) {
            // When a username is supplied, the cursor jumps to the password field.
            emailField.setText(getIntent().getCharSequenceExtra("username"));
            passwordField.requestFocus();
        }

        passwordRecovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset address comes from a string resource and is opened with ACTION_VIEW,
                // so whichever app handles the URL shows it.
                String url = getResources().getString(R.string.password_reset_url);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button stops repeat submissions while the request is outstanding;
                // onComplete turns it back on.
                loginButton.setEnabled(false);
                // Values are captured at click time so the next screen gets exactly what was sent,
                // even if the fields are edited meanwhile.
                final String email = emailField.getText().toString();
                final String password = passwordField.getText().toString();

                core.linkManager.ataGetSelections(
                        email,
                        password,
                        new ProgressCallback<ImmutableMap<Integer, ImmutableList<Player>>>("Confirming...") {
                            @Override
                            protected void onComplete() {
                                // The base completion handling runs first, then the button is
                                // re-enabled whether the request succeeded or failed.
                                super.onComplete();
                                loginButton.setEnabled(true);
                            }

                            @Override
                            protected void onResult(
                                    ImmutableMap<Integer, ImmutableList<Player>> result)
                                    throws RemoteClient.FriendlyException {
                                Intent intent = ActivityUtils.appIntent(LinkSelectionCommonActivity.class);
                                // The whole selection map travels as a single extra, and the
                                // credentials are forwarded alongside it.
                                intent.putExtra("selections", result);
                                intent.putExtra("linkType", 1);
                                intent.putExtra("username", email);
                                intent.putExtra("password", password);
                                startActivity(intent);
                            }

                        });
            }
        });
    }
}
