/*
 * Thin wrapper over one private SharedPreferences file holding three Helpfish values, each read
 * with a default when missing.
 */
package ata.helpfish;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the product user, the product token and the last known number of unread messages, so
 * that {@link Helpfish#init} can tell whether the user or product changed since the last run.
 */
class HelpfishSharedPreferences {
  private static final String PREFERENCES_NAME = "helpfish";
  private static final String KEY_USER_ID = "user_id";
  private static final String KEY_PRODUCT_TOKEN = "product_token";
  private static final String KEY_UNREAD_MESSAGES = "unread_messages";

  static long getUserId(Context context) {
    // -1 means no user has been stored yet.
    return preferences(context).getLong(KEY_USER_ID, -1L);
  }

  static String getProductToken(Context context) {
    // Null means no token has been stored yet.
    return preferences(context).getString(KEY_PRODUCT_TOKEN, null);
  }

  static int getNumberOfUnreadMessages(Context context) {
    // Stays 0 until the first sync stores a count.
    return preferences(context).getInt(KEY_UNREAD_MESSAGES, 0);
  }

  static void updateUserId(Context context, long userId) {
    // apply writes to disk in the background, and later reads in this process already see the new
    // value.
    preferences(context).edit().putLong(KEY_USER_ID, userId).apply();
  }

  static void updateProductToken(Context context, String productToken) {
    preferences(context).edit().putString(KEY_PRODUCT_TOKEN, productToken).apply();
  }

  static void updateNumberOfUnreadMessages(Context context, int unreadMessages) {
    preferences(context).edit().putInt(KEY_UNREAD_MESSAGES, unreadMessages).apply();
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  /**
   * The class has only static helpers, so it is never instantiated.
   */
  private HelpfishSharedPreferences() {
  }
}
