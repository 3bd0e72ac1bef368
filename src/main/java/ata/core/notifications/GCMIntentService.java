/*
 * Handles each intent delivered to the app's GCM service. A non-empty registration_id extra is
 * passed to onRegistered, and a message of type gcm goes to the subclass's onMessage. Both checks
 * run on every intent, so one intent can trigger both, and then the wakeful intent is completed.
 */
package ata.core.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public abstract class GCMIntentService extends IntentService {
  
  public GCMIntentService(String name) {
    super(name);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
      Bundle extras = intent.getExtras();
      String registration = extras.getString("registration_id");
      
      // On retrieving the device's gcm key, pass it on through onRegistered.
      if (registration != null && !registration.equals("")) {
        onRegistered(registration);
      }

      GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
      String messageType = gcm.getMessageType(intent);

      if ("gcm".equals(messageType)) {
        onMessage(intent);
      }
      // Releases the wake lock held since WakefulBroadcastReceiver.startWakefulService. This runs
      // after both checks, whatever the message type.
      WakefulBroadcastReceiver.completeWakefulIntent(intent);
  }

  /**
   * Subclasses may override this hook. The default broadcasts the ID through
   * PushNotificationUtils.
   */
  protected void onRegistered(String registration) {
    PushNotificationUtils.broadcastRegistrationID(this, registration);
  }

  protected abstract void onMessage(Intent intent);
}
