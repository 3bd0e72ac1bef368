/*
 * Registers the device for GCM push on a worker thread and hands the token to
 * PushNotificationManager. A fresh token is saved in the default shared preferences under
 * GCM_TOKEN. If registration throws IOException, startListener is called and the previously saved
 * token is read back and registered instead. context and pushNotificationManager come from the
 * base class.
 */
package ata.core.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ata.core.MetaData;
import ata.core.managers.PushNotificationManager;
import ata.core.util.DebugLog;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PushNotificationInterface extends PushNotificationInterfaceBase {
  public static String TAG = "PushNotificationInterface";
  private static final String GCM_TOKEN = "GCM_TOKEN";
  
  private final MetaData metaData;
  private final ScheduledExecutorService WORKERS;
  
  public PushNotificationInterface(Context context, PushNotificationManager pushNotificationManager, MetaData metaData, ScheduledExecutorService workers) {
    super(context, pushNotificationManager);
    this.metaData = metaData;
    WORKERS = workers;
  }
  
  @Override
  public void register() {
    // The task is scheduled with zero delay, so the blocking gcm.register call runs on a worker
    // instead of the caller's thread.
    WORKERS.schedule(new Runnable() {
      @Override
      public void run() {
        try {
          GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
          String token = gcm.register(metaData.gcmSenderId());
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
          prefs.edit().putString(GCM_TOKEN, token).apply();
          pushNotificationManager.register(token);
        } catch (IOException e) {
          DebugLog.w(TAG, "Unable to register with GCM by GoogleCloudMessaging.register()", e);
          startListener();
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
          // This falls back to a token saved by an earlier success. With none saved, the default
          // null is what gets passed to register.
          String token = prefs.getString(GCM_TOKEN, null);
          pushNotificationManager.register(token);
        }
      }
    }, 0, TimeUnit.SECONDS);
  }
}
