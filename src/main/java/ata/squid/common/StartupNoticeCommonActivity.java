/*
 * Shows a startup notice passed in the intent and decides whether the user may leave it. Types 1
 * and 3 force a full login on the next connection resume and block back and the base options menu.
 * Type 3 gets its own layout with a feedback button, and type 1 hides the continue button. Leaving
 * goes through finishActivity, which either finishes or launches the activity class given in
 * next_activity.
 */
package ata.squid.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.core.models.StartupNotice;

public class StartupNoticeCommonActivity extends BaseActivity {

  /**
   * Null until onLogin reads it; while it is null, back and the menu behave normally.
   */
  protected StartupNotice startupNotice;

  protected void finishActivity() {
    Bundle extras = getIntent().getExtras();

    // next_activity is expected to hold an Activity class object, not a name.
    if (extras == null || extras.get("next_activity") == null) {
      finish();
    } else {
      Intent intent = ActivityUtils.appIntent((Class<? extends Activity>) extras.get("next_activity"));
      // CLEAR_TOP with NEW_TASK removes activities above an existing instance of the target.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    }
  }

  // notice types 1 (forced logout) and 3 (banned) block the user
  @Override
  public void onBackPressed() {
    if (startupNotice == null || (startupNotice.type != 1 && startupNotice.type != 3))
      finishActivity();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // For the blocking types the base items are never added, so the menu stays empty even though
    // true is returned.
    if (startupNotice == null || (startupNotice.type != 1 && startupNotice.type != 3))
      super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  protected void onLogin() throws RemoteClient.FriendlyException {
    startupNotice = this.getIntent().getParcelableExtra("startup_notice");
    // A missing notice leaves at once, before any layout is set.
    if (startupNotice == null) {
      finishActivity();
      return;
    }

    // Both blocking types set this before any UI is built.
    if (startupNotice.type == 1 || startupNotice.type == 3)
      core.setForceFullLoginOnNextResumeConnection(true);

    if (startupNotice.type == 3) {
      // different UI in this case
      setContentView(R.layout.startup_notice_banned);
      View help = findViewById(R.id.startup_notice_help);
      help.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          FeedbackCommonActivity.start(StartupNoticeCommonActivity.this);
        }
      });
      ((TextView) help).setText(startupNotice.actionText);

      TextView text = findTextViewById(R.id.startup_notice_banned_text);
      text.setText(startupNotice.text);
      return;
    }

    // so here we show our normal startup notices
    setContentView(R.layout.startup_notice);
    View button = findViewById(R.id.startup_notice_continue);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finishActivity();
      }
    });

    // Type 1 has no continue button and back is blocked too, so nothing on this screen dismisses
    // it.
    if (startupNotice.type == 1)
      button.setVisibility(View.GONE);
    else
      button.setVisibility(View.VISIBLE);

    TextView textView = findTextViewById(R.id.startup_notice_text);
    textView.setText(startupNotice.text);

    View view = findViewById(R.id.startup_notice_view);
    final String url = startupNotice.url;
    // The link view is only made visible here; when url is null it keeps whatever visibility the
    // layout gives it.
    if (url != null) {
      view.setVisibility(View.VISIBLE);

      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
          } catch (ActivityNotFoundException e) {
            ActivityUtils.makeToast(StartupNoticeCommonActivity.this, R.string.error_no_activity_handler, Toast.LENGTH_LONG).show();
          }
        }
      });
    }
  }

  /**
   * Returning false means the search key starts no search on this screen.
   */
  @Override
  public boolean onSearchRequested() {
    return false;
  }
}
