package ata.core.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ata.core.R;
import ata.core.managers.PushNotificationManager;

/**
 * Registers the device's push token with the game server.
 */
public abstract class PushNotificationInterfaceBase {
  protected final Context context;
  protected final PushNotificationManager pushNotificationManager;

  public PushNotificationInterfaceBase(Context context, PushNotificationManager pushNotificationManager) {
    this.context = context;
    this.pushNotificationManager = pushNotificationManager;
  }

  public abstract void register();

  /**
   * Listens for the registration id that {@link PushNotificationUtils#broadcastRegistrationID}
   * broadcasts and registers it.
   */
  protected void startListener() {
    IntentFilter filter = new IntentFilter(context.getString(R.string.intent_reg_action));
    filter.addCategory(context.getString(R.string.intent_reg_category));
    context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        pushNotificationManager.register(intent.getStringExtra(context.getString(R.string.json_data_regId_key)));
      }
    }, filter, Context.RECEIVER_NOT_EXPORTED);
  }
}
