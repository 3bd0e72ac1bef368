/*
 * Shows an indeterminate progress spinner in a bottom-anchored dialog with a transparent window
 * background, styled by LoginDialog.
 */
package ata.squid.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

public class ResumeConnectionDialog extends Dialog{

  public ResumeConnectionDialog(Context context) {
    super(context, R.style.LoginDialog);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @SuppressLint("InflateParams")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    View layout = LayoutInflater.from(getContext()).inflate(R.layout.login_dialog, null);
    setContentView(layout);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    getWindow().setGravity(Gravity.BOTTOM);
    // login_dialog must contain a view with android.R.id.progress for setIndeterminate to have a
    // target.
    ProgressBar progressbar = (ProgressBar)layout.findViewById(android.R.id.progress);
    progressbar.setIndeterminate(true);
    super.onCreate(savedInstanceState);
  }

  /**
   * Returning true marks every touch that reaches the dialog as handled, so the default
   * cancel-on-outside-touch handling never runs.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return true;
  }
}
