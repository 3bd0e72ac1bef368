/*
 * Forwards received GCM broadcasts to TunaGCMIntentService by setting the component explicitly,
 * holding a wake lock until that service completes the intent.
 */
package ata.squid.core.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class TunaGCMReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    startWakefulService(context, (intent.setComponent(new ComponentName(context.getPackageName(),
        TunaGCMIntentService.class.getName()))));
    // Sets RESULT_OK as the broadcast result once the service has been started.
    setResultCode(Activity.RESULT_OK);
  }
}
