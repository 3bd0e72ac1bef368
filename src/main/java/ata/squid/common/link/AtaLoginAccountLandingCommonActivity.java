/*
 * Lets a user enter an email and decides how they will sign in. On each resume the login button is
 * wired to ask core.loginManager which methods the account has. When the email link is the only
 * method, magicLinkLogin asks core.linkManager to send it and, on success, replaces this screen
 * with EmailSentCommonActivity; otherwise AtaLoginAccountCommonActivity is started for
 * ATA_LOGIN_REQUEST. A RESULT_OK from that screen is passed, with its data, back to whoever
 * started this one, while Back reports GUEST_LOGIN. The core field is set in onCreate and must
 * exist before onResume uses it.
 */
package ata.squid.common.link;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.LoginCommonActivity;
import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.link.MagicLinkResult;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtaLoginAccountLandingCommonActivity extends FragmentActivity {

  private SquidApplication core;
  private TextView email;
  private TextView loginButton;

  /**
   * Shows a toast first because the request completes later through the callback. On success this
   * activity finishes, so Back from the sent-email screen does not return here. An unknown email
   * or a failure keeps the user on this screen to try again.
   */
  protected void magicLinkLogin(String email) {
    ActivityUtils.makeToast(this, "Sending... please wait.", Toast.LENGTH_LONG).show();

    core.linkManager.sendLoginMagicLink(email, core.getRefreshToken(), new RemoteClient.ProcessingCallback<MagicLinkResult>() {
      @Override
      public void process(InputStream result) {

      }

      @Override
      public void onSuccess(MagicLinkResult magicLinkResult) {
        // Only the exact value of the email_does_not_exist resource counts as an unregistered
        // email; any other result is treated as a sent link.
        if(magicLinkResult.result == getResources().getInteger(R.integer.email_does_not_exist)) {
          ActivityUtils.makeToast(AtaLoginAccountLandingCommonActivity.this, "This email is not registered.", Toast.LENGTH_LONG).show();
        } else {
          Intent intent = ActivityUtils.appIntent(EmailSentCommonActivity.class);
          Bundle bundle = new Bundle();
          // EmailSentCommonActivity picks its wording by comparing this number with its LOGIN
          // constant.
          bundle.putInt("type", getResources().getInteger(R.integer.email_sent_type_login));

          bundle.putString("email", email);
          intent.putExtras(bundle);
          startActivity(intent);
          finish();
        }
      }

      @Override
      public void onFailure(RemoteClient.Failure failure) {
        ActivityUtils.makeToast(AtaLoginAccountLandingCommonActivity.this, "Could not send the login link. Please try again.", Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful login is forwarded with its data. A cancelled or failed password login
    // leaves this screen showing, so another email can be tried.
    if (requestCode == LoginCommonActivity.ATA_LOGIN_REQUEST) {
      if (resultCode == Activity.RESULT_OK) {
        setResult(Activity.RESULT_OK, data);
        finish();
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Go back to Guest Login Activity
    setResult(LoginCommonActivity.GUEST_LOGIN);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ata_link_account_landing);

    core = SquidApplication.sharedApplication;
    email = findViewById(R.id.ata_link_account_landing_email);
    loginButton = findViewById(R.id.ata_link_account_landing_login);

    // Prefills the field from the username key of a prevParams bundle, which is the same shape
    // this class builds when it opens the password screen.
    if (getIntent().hasExtra("prevParams")) {
      Bundle bundle = getIntent().getBundleExtra("prevParams");
      email.setText(bundle.getCharSequence("username"));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(
      Activity.INPUT_METHOD_SERVICE);
    inputMethodManager.showSoftInput(email, InputMethodManager.SHOW_IMPLICIT);
    findViewById(R.id.login_actionbar).setVisibility(View.VISIBLE);

    if (core == null || core.loginManager == null) {
      // no application state to use
      finish();
    }

    loginButton.setText("Login");
    // The listener is set again on every resume, replacing the one set before.
    loginButton.setOnClickListener(v -> {
      // The text is captured at click time and used both for the redirect and for the magic-link
      // request.
      String username = email.getText().toString();
      core.loginManager.getAtaIdLoginMethods(email.getText().toString(), new RemoteClient.Callback<JSONObject>() {
        @Override
        public void onSuccess(JSONObject result) {
          boolean password = false;
          boolean magicLink = false;
          boolean display = false;

          // A reply without a methods array, or with a non-string entry, ends the callback with no
          // message, so the click does nothing visible.
          try {
            JSONArray array = result.getJSONArray("methods");
            for(int i = 0; i < array.length(); i++) {
              if(array.getString(i).equals("password")) {
                password = true;
              } else if(array.getString(i).equals("email")) {
                magicLink = true;
              }
            }
          } catch (JSONException e) {
            return;
          }

          boolean haveAtLeastOneLoginMethod = false;
          if(password || magicLink) {
            haveAtLeastOneLoginMethod = true;
          }

          // use the magic link only when it is the sole login method
          if(haveAtLeastOneLoginMethod && !password) {
            display = true;
          }

          if(display) {
            magicLinkLogin(username);
          } else {
            Intent intent = ActivityUtils.appIntent(AtaLoginAccountCommonActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("username", username);
            intent.putExtra("prevParams", bundle);
            // Started for a result so that onActivityResult can pass a successful login back to
            // this activity's caller.
            startActivityForResult(intent, LoginCommonActivity.ATA_LOGIN_REQUEST);
          }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
          ActivityUtils.makeToast(AtaLoginAccountLandingCommonActivity.this, "Could not check login methods. Please try again.", Toast.LENGTH_LONG).show();
        }
      });
    });
  }
}
