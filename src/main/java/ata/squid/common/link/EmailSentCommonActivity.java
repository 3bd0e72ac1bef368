/*
 * Confirms that a link email was sent, choosing the title, message and skip button from the
 * integer type extra and showing the address from the email extra. Extras are read in onCreate,
 * and the texts and click handlers are applied from those fields in each onStart. The open-email
 * button hands off to AndroidTools.openEmailApp and closes this screen.
 */
package ata.squid.common.link;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ata.squid.common.R;

public class EmailSentCommonActivity extends Activity {

  private TextView openEmailAppButton;
  private TextView message;
  private TextView title;
  private Button skipButton;

  /**
   * These values are compared with the type extra, so a sender must pass the same numbers. For
   * example, the email_sent_type_login resource must equal LOGIN to get the login text.
   */
  protected final int SIGN_UP = 0;
  protected final int VERIFY = 1;
  protected final int LOGIN = 2;

  /**
   * Stays -1 when there are no extras, so no case matches and the layout's own texts remain.
   */
  protected int type = -1;
  protected String email = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.email_sent);

    Bundle bundle = getIntent().getExtras();
    if(bundle != null) {
      // An absent type key reads as 0 here, which selects SIGN_UP.
      type = bundle.getInt("type");
      email = bundle.getString("email");
    }

    openEmailAppButton = findViewById(R.id.open_email_app_button);
    title = findViewById(R.id.email_sent_title);
    message = findViewById(R.id.email_sent_message);
    skipButton = findViewById(R.id.skip_email_app_button);
  }

  @Override
  protected void onResume() {
    super.onResume();
    findViewById(R.id.email_sent_actionbar).setVisibility(View.VISIBLE);
  }

  @Override
  protected void onStart() {
    super.onStart();

    openEmailAppButton.setOnClickListener(v -> {
      AndroidTools.openEmailApp(EmailSentCommonActivity.this);
      finish();
    });

    switch(type) {
      case SIGN_UP:
        title.setText("Check your emails to SIGN UP");
        message.setText(String.format("We sent an email to you at %s. It contains an email link to complete your account creation.", email));
        skipButton.setVisibility(View.GONE);
        break;
      case VERIFY:
        title.setText("Verify your email");
        message.setText(String.format("We sent an email to you at %s. It contains an email link to complete your account creation.", email));
        skipButton.setVisibility(View.VISIBLE);
        // Only the VERIFY case can leave with RESULT_OK, which tells the caller that verification
        // was skipped.
        skipButton.setOnClickListener(v -> {
          setResult(Activity.RESULT_OK);
          finish();
        });
        break;
      case LOGIN:
        title.setText("Check your emails to login");
        message.setText(String.format("We sent an email to you at %s it contains an email link that will log you in.", email));
        skipButton.setVisibility(View.GONE);
        break;
    }
  }
}
