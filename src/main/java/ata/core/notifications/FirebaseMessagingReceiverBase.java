package ata.core.notifications;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Overrides the FirebaseMessagingService for the application by putting the new token in Shared Preferences.
 *
 */
public abstract class FirebaseMessagingReceiverBase extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    // The preference file and key must match the ones PushNotificationRegister.register reads, or
    // a stored token is never found.
    SharedPreferences.Editor editor =  getSharedPreferences("TOKEN_PREF", 0).edit();
    editor.putString("FCM_TOKEN", token);
    // Synchronous commit, so the token is on disk before a later register call reads it.
    editor.commit();
  }
}
