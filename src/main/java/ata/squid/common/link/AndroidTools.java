/*
 * Package-private static helper that starts the device's email app from an activity, in a separate
 * task.
 */
package ata.squid.common.link;

import android.app.Activity;
import android.content.Intent;

/**
 * Helpers that hand the user over to other apps on the device.
 */
class AndroidTools {

  /**
   * Opens the device's email app on its inbox.
   */
  static void openEmailApp(Activity activity) {
    // A selector intent picks whichever app handles the email category.
    Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(intent);
  }
}
