/*
 * Plain Activity, not BaseActivity, that reuses the link-account layout to collect an email and
 * password and hand them back to its caller as a result instead of contacting the server. Back
 * returns the GUEST_LOGIN code, and login returns RESULT_OK with "username" and "password" extras.
 * onCreate binds the views and prefills the email from a "prevParams" bundle. onResume raises the
 * keyboard, shows the action bar and attaches the click handlers.
 */
package ata.squid.common.link;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import ata.squid.common.LoginCommonActivity;
import ata.squid.common.R;

public class AtaLoginAccountCommonActivity extends Activity {

    @Override
    public void onBackPressed() {
        // Back returns a specific result code instead of the default cancel, so the caller can
        // tell this choice apart.
        setResult(LoginCommonActivity.GUEST_LOGIN);
        finish();
    }

    private TextView email;
    private TextView password;
    private TextView loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ata_link_account);

        // Views are looked up by hand because this class does not use the injection annotations.
        email = (TextView) findViewById(R.id.ata_link_account_email);
        password = (TextView) findViewById(R.id.ata_link_account_password);
        loginButton = (TextView) findViewById(R.id.ata_link_account_login);

        if (getIntent().hasExtra("prevParams")) {
            Bundle params = getIntent().getBundleExtra("prevParams");
            email.setText(params.getCharSequence("username"));
            password.requestFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is only a request; the system may decline to show the keyboard.
        imm.showSoftInput(email, InputMethodManager.SHOW_IMPLICIT);

        // The action bar is made visible again on every resume.
        findViewById(R.id.login_actionbar).setVisibility(View.VISIBLE);

        // The handlers are reattached on each resume; setOnClickListener replaces the previous
        // one, so they do not pile up.
        findViewById(R.id.ata_link_account_password_recovery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getResources().getString(R.string.password_reset_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        // The layout's button label is replaced with "Login".
        loginButton.setText("Login");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No validation happens here, so blank fields are returned as empty strings for
                // the caller to handle.
                Intent intent = new Intent();
                intent.putExtra("username", email.getText().toString());
                intent.putExtra("password", password.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
