/*
 * Registers this device for push notifications. It reads the Firebase token that
 * FirebaseMessagingReceiverBase.onNewToken stores under TOKEN_PREF/FCM_TOKEN and passes it, with
 * the default Firebase app's project ID, to the PushNotificationManager.
 */
package ata.core.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import ata.core.MetaData;
import ata.core.managers.PushNotificationManager;

import com.google.firebase.FirebaseApp;

import java.util.concurrent.ScheduledExecutorService;

public class PushNotificationRegister extends PushNotificationInterfaceBase {

  public static String TAG = "PushNotificationRegister";

  public PushNotificationRegister(Context context, PushNotificationManager pushNotificationManager, 
                                    MetaData metaData, ScheduledExecutorService WORKERS) {
    super(context, pushNotificationManager);
  }

  @Override
  public void register() {
    SharedPreferences prefs = context.getSharedPreferences("TOKEN_PREF", Context.MODE_PRIVATE);
    String token = prefs.getString("FCM_TOKEN", null);
    // When onNewToken has not run yet, no token is stored, so registration is skipped rather than
    // sent with null.
    if(token != null) {
      pushNotificationManager.register(token, FirebaseApp.getInstance().getOptions().getProjectId());
    }
  }
}
