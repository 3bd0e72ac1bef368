/*
 * Base for the push services: a subclass implements register, and startListener sets up a receiver
 * that forwards each broadcast registration id to the PushNotificationManager's register call.
 */
package ata.core.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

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
    // Both the action and the category come from resources, and a broadcast must carry both to
    // reach this receiver.
    IntentFilter filter = new IntentFilter(context.getString(R.string.intent_reg_action));
    filter.addCategory(context.getString(R.string.intent_reg_category));
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The context passed to onReceive, not the field, resolves the extra's key; the id is null
        // if the broadcast lacks that extra.
        pushNotificationManager.register(intent.getStringExtra(context.getString(R.string.json_data_regId_key)));
      }
    };
    // The broadcast stays inside the app; before API 26 receivers take no export flag.
    if (Build.VERSION.SDK_INT >= 26) {
      // Registering on the application context keeps the receiver alive after the calling activity
      // or service ends.
      context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.getApplicationContext().registerReceiver(receiver, filter);
    }
  }
}
