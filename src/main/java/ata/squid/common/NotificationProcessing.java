/*
 * Routes notification intents by their "action" string extra. A tapped push is split into a
 * clear-unread step followed by a start-intent step, and both go through processMetrics. Regen and
 * event actions post a local notification. processMetrics either clears the unread count for one
 * type, or acknowledges the batch, records open metrics and launches the wrapped intent. Regen
 * notifications reschedule themselves through AlarmManager with a growing delay, so the chain ends
 * after a fixed number of alarms.
 */
package ata.squid.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.core.notifications.NotificationUtils;
import ata.squid.core.notifications.metrics.NotificationEventType;
import ata.squid.core.notifications.metrics.NotificationMetricsRepository;

import java.util.Calendar;

/** Common shared processing of notifications */
public class NotificationProcessing{

  /** dispatch a notification intent by its action extra */
  protected static void onHandleIntent(Activity parentActivity, SquidApplication core, Intent intent) {
    if (intent == null) return; // intent can be null

    /** if the action contains a start intent, handle and trigger others as well */
    if(intent.getStringExtra("action").equals(CLEAR_THEN_START_ACTIVITY)){
      //This is for normal pushes with specified activities.
      //Clear the unread count, then start the specified intent.
      {
        // The clear step is a fresh intent carrying only the action and the push type, so clearing
        // the unread count never alters the original intent's extras.
        Intent cleanIntent = new Intent(CLEAR_UNREAD);
        cleanIntent.putExtra("action", CLEAR_UNREAD);
        cleanIntent.putExtra("type", intent.getIntExtra("type", 0));
        processMetrics(parentActivity, core, cleanIntent);
      }
      {
        // The original intent is reused with its action overwritten, so its batch_id, type and
        // wrapped intent reach the START_INTENT branch. The clear step runs first, so the count is
        // reset before the target activity starts.
        intent.putExtra("action", START_INTENT);
        processMetrics(parentActivity, core, intent);
      }
    }
    else if (intent.getStringExtra("action").equals(SHOW_REGEN_NOTIFICATION)) { // regen
      //Show the regen notification and reschedule if appropriate.
      NotificationUtils.generateNotification(parentActivity, LocalNotification.getAttackNotification());
      // Only the incoming intent's hours extra decides whether another regen alarm is set.
      rescheduleIfNeeded(parentActivity, intent);
    }
    else if (intent.getStringExtra("action").equals(SHOW_EVENT_NOTIFICATION)) { // event
      //Just show the event-started notification.
      NotificationUtils.generateNotification(parentActivity, LocalNotification.getEventNotification());
    }
  }
  
  // this handles the actions, such as clearing the unread messages and tracking metrics
  protected static void processMetrics(Activity parentActivity, SquidApplication core, Intent intent) {
    if (intent == null) return;

    // Type defaults to 0 when the extra is absent, both here and in the metrics branch.
    if(intent.getStringExtra("action").equals(CLEAR_UNREAD)) {
      NotificationUtils.clearUnreadCountForType(parentActivity, intent.getIntExtra("type", 0));
    }
    else if (intent.getStringExtra("action").equals(START_INTENT)) {
      // batch_id arrives as a string and is parsed to an int. Pushes without one skip the
      // acknowledge but are still tracked.
      String batchId = intent.getStringExtra("batch_id");
      if (batchId != null) {
        SquidApplication.sharedApplication.pushNotificationManager.acknowledge(Integer.parseInt(batchId),
            1);
      }

      int type = intent.getIntExtra("type", 0);
      new NotificationMetricsRepository(parentActivity).trackNotificationMetric(NotificationEventType.OPEN, type);
      // The event name is the numeric type followed by a fixed suffix, e.g. type 5 gives
      // "5-c2dm_open".
      core.metricsManager.pingEvent(type + "-c2dm_open");

      // The activity to open travels as a Parcelable Intent extra inside the notification intent.
      Intent next = intent.getParcelableExtra("intent");
      parentActivity.startActivity(next);
    }
  }

  // reschedule regen notifications: after 24 hours comes 48, after 48 comes 168, then stop
  public final static void rescheduleIfNeeded(Context context, Intent intent) {
    // hours is the delay that produced the current alarm. A missing extra reads as 0 and ends the
    // chain.
    int hours = intent.getIntExtra("hours", 0);
    int delay = 2;
    // Trace: an alarm carrying 24 schedules one carrying 48, due in 48 hours. That one schedules
    // one carrying 168, due in 168 hours. An alarm carrying 168 falls to default and nothing more
    // is scheduled.
    switch (hours) {
      case 24: delay = 48; break;
      case 48: delay = 168; break;
      default:
        // time to quit
        return;
    }
    // FLAG_IMMUTABLE is only added from API 23, where it exists. FLAG_UPDATE_CURRENT makes an
    // existing matching PendingIntent take the new hours extra.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
    Intent alarmIntent = new Intent(SHOW_REGEN_NOTIFICATION);
    alarmIntent.putExtra("hours", delay);
    // Setting the package limits delivery of the action to this app.
    alarmIntent.setPackage(context.getApplicationContext().getPackageName());
    // Every regen alarm uses request code 0 and the same action, so they all share one
    // PendingIntent.
    PendingIntent pendingIntent = PendingIntent.getService(context, 0, alarmIntent, flags);
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());
    calendar.add(Calendar.HOUR, delay);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // RTC uses wall-clock time and does not wake the device. set replaces any earlier alarm that
    // has a matching PendingIntent.
    alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
  }

  /**
   * These strings serve both as intent actions and as values of the action extra.
   */
  public static final String SHOW_REGEN_NOTIFICATION = "ata.squid.SHOW_REGEN_NOTIFICATION";
  public static final String SHOW_EVENT_NOTIFICATION = "ata.squid.SHOW_EVENT_NOTIFICATION";

  public static final String CLEAR_THEN_START_ACTIVITY = "ata.squid.CLEAR_THEN_START_ACTIVITY";
  public static final String CLEAR_UNREAD = "ata.squid.CLEAR_UNREAD";
  public static final String START_INTENT = "ata.squid.START_INTENT";
}
