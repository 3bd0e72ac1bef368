/*
 * Concrete GCM service that hands each gcm-type message to IntentServiceUtils with the string
 * c2dm_receive. Registration handling is inherited.
 */
package ata.squid.core.notifications;

import android.content.Intent;

import ata.core.notifications.GCMIntentService;

public class TunaGCMIntentService extends GCMIntentService {
  
  public TunaGCMIntentService() {
    super("Tuna GCM Service");
  }
  
  @Override
  protected void onMessage(Intent intent) {
    IntentServiceUtils.processPushNotificationMessage(this, intent, "c2dm_receive");
  }
}
