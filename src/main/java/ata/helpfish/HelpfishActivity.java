/*
 * Puts the Helpfish UI in one fragment that fills a full-screen activity. The back key goes to
 * that fragment first, so it can step back inside its own screens before the activity closes. The
 * menu key opens a debug dialog when one can be loaded.
 */
package ata.helpfish;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ata.helpfish.ui.HelpfishFragment;

/**
 * An Activity that hosts {@link HelpfishFragment}.
 */
public class HelpfishActivity extends FragmentActivity {
  private static final String TAG = HelpfishActivity.class.getSimpleName();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.hf_activity);

    // Adds the fragment only on first creation. After a recreation the fragment manager restores
    // the earlier fragment, so adding another would stack a duplicate into R.id.content.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(R.id.content, Helpfish.fragmentInstance())
          .commitAllowingStateLoss();
    }
  }

  @SuppressWarnings("unused")
  private void onNavigateUpClicked(View view) {
    onBackPressed();
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      Log.d(TAG, "Show debug menu");
      Fragment fragment = null;
      try {
        // The dialog is loaded by class name at runtime. If that class can't be loaded,
        // Fragment.instantiate throws, and the key falls through to the default handling.
        fragment = Fragment.instantiate(this, "ata.helpfish.DebugDialogFragment");
      } catch (Fragment.InstantiationException e) {
        return super.onKeyDown(keyCode, event);
      }
      if (fragment != null) {
        ((DialogFragment) fragment).show(getSupportFragmentManager(), "debug");
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override public void onBackPressed() {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
    if (fragment != null && fragment instanceof HelpfishFragment) {
      // A true result means the fragment handled the back step itself, so the activity must not
      // finish.
      if (((HelpfishFragment) fragment).moveBackward()) {
        return;
      }
    }
    super.onBackPressed();
  }
}
