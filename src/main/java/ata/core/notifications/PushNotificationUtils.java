package ata.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.core.R;

/**
 * A class that contains methods and constants related to push notifications.
 *
 */

public class PushNotificationUtils {

  /**
   * Broadcasts the registration ID via an intent restricted to this application's package.
   */
  public static void broadcastRegistrationID(final Context context, final String registrationId) {
    // Action, category and extra key come from string resources, so receivers must use the same
    // resource values to match.
    String INTENT_ACTION = context.getString(R.string.intent_reg_action);
    String INTENT_CATEGORY = context.getString(R.string.intent_reg_category);
    String REG_ID_KEY = context.getString(R.string.json_data_regId_key);
    String PACKAGE_NAME = context.getApplicationContext().getPackageName();
    Intent intent = new Intent();
    intent.setAction(INTENT_ACTION);
    intent.addCategory(INTENT_CATEGORY);
    intent.putExtra(REG_ID_KEY, registrationId);
    // Limiting the intent to this package keeps the registration ID from reaching other apps'
    // receivers.
    intent.setPackage(PACKAGE_NAME);

    context.sendBroadcast(intent);
  }
}
