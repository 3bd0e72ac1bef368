package ata.squid.core.notifications;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class NotificationBroadcastReceiver extends IntentService {
    public static final String CLEAR_THEN_START_ACTIVITY = "ata.squid.CLEAR_THEN_START_ACTIVITY";
    public static final String SHOW_REGEN_NOTIFICATION = "ata.squid.SHOW_REGEN_NOTIFICATION";
    public static final String SHOW_EVENT_NOTIFICATION = "ata.squid.SHOW_EVENT_NOTIFICATION";

    public NotificationBroadcastReceiver() {
        super(NotificationBroadcastReceiver.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if (intent.getAction().equals(CLEAR_THEN_START_ACTIVITY)) {
            Intent clearUnreadIntent = new Intent(NotificationIntentService.CLEAR_UNREAD);
            clearUnreadIntent.putExtra("type", intent.getIntExtra("type", 0));
            NotificationIntentService.runIntentInService(this, clearUnreadIntent);

            intent.setAction(NotificationIntentService.START_INTENT);
            NotificationIntentService.runIntentInService(this, intent);
        } else if (intent.getAction().equals(SHOW_REGEN_NOTIFICATION)) {
            NotificationUtils.generateNotification(this, LocalNotification.getAttackNotification());
            rescheduleIfNeeded(this, intent);
        } else if (intent.getAction().equals(SHOW_EVENT_NOTIFICATION)) {
            NotificationUtils.generateNotification(this, LocalNotification.getEventNotification());
        }
    }

    public final void rescheduleIfNeeded(Context context, Intent intent) {
        int hours = intent.getIntExtra("hours", 0);
        switch (hours) {
            // 1 day -> 2 days
            case 24:
            hours = 48;
            break;
            // 2 days -> 7 days
            case 48:
            hours = 168;
            break;
            // 7 days -> no more notifications
            default:
            return;
        }

        Intent scheduledIntent = new Intent(SHOW_REGEN_NOTIFICATION);
        scheduledIntent.putExtra("hours", hours);
        scheduledIntent.setPackage(context.getApplicationContext().getPackageName());

        int pendingIntentFlags = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            pendingIntentFlags |= PendingIntent.FLAG_UPDATE_CURRENT;
        }

        PendingIntent pendingIntent = PendingIntent.getService(
            context,
            0,
            scheduledIntent,
            pendingIntentFlags
        );

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.HOUR, hours);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }
}
