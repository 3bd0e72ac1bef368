package ata.squid.core.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ata.common.ActivityUtils;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.NotificationProcessing;
import ata.squid.kaw.R;

import java.text.SimpleDateFormat;

public class NotificationUtils {
    static final String PREFERENCE = "ata.squid.kaw.notification";

    public static void cancelType(Context context, int type) {
        NotificationManagerCompat.from(context).cancel(null, type);
    }

    public static void cancelType(Context context, int type, String tag) {
        NotificationManagerCompat.from(context).cancel(tag, type);
    }

    public static void clearUnreadCountForType(Context context, int type) {
        context.getSharedPreferences(PREFERENCE, 0)
               .edit()
               .putInt("type:" + type, 0)
               .commit();
    }

    public static void generateNotification(Context context, LocalNotification notification){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if(notification.getPrefString() != null && !prefs.getBoolean(notification.getPrefString(), true)){
            return;
        }

        int iconRes = notification.getIconRes();
        long when = notification.timestamp.getTime();

        Intent userClickIntent = notification.getIntent(context);
        if (userClickIntent == null) {
            userClickIntent = ActivityUtils.appIntent(HomeCommonActivity.class, context);
        }
        userClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        userClickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Used to start an activity after clearing stacks
        Intent actionIntent = ActivityUtils.appIntent(HomeCommonActivity.class, context);
        actionIntent.putExtra("intent", userClickIntent);
        actionIntent.putExtra("action", "ata.squid.CLEAR_THEN_START_ACTIVITY");
        actionIntent.putExtra(NotificationProcessing.class.getName(), "process");
        actionIntent.putExtra("type", notification.getType());
        actionIntent.putExtra("batch_id", notification.getBatchId());

        Intent clearUnreadIntent = new Intent(context, NotificationIntentService.class);
        clearUnreadIntent.setAction("ata.squid.CLEAR_UNREAD");
        clearUnreadIntent.putExtra("type", notification.getType());

        int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
        if(prefs.getBoolean("vibrate", false)){
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        int pendingIntentFlags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notification.getCustomChannel().getChannelId());

        builder.setSmallIcon(iconRes)
               .setContentTitle(notification.getTitle())
               .setPriority(NotificationCompat.PRIORITY_DEFAULT)
               .setDefaults(defaults)
               .setContentIntent(PendingIntent.getActivity(context, notification.getType(), actionIntent, pendingIntentFlags))
               .setWhen(when)
               .setDeleteIntent(PendingIntent.getService(context, notification.getType(), clearUnreadIntent, pendingIntentFlags))
               .setAutoCancel(true);

        Notification notif = builder.build();
        notif.contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
        notif.contentView.setTextViewText(R.id.notification_title, notification.getTitle());
        notif.contentView.setTextViewText(R.id.notification_text, notification.getMessage());
        notif.contentView.setTextViewText(R.id.notification_timestamp, new SimpleDateFormat("h:mm a").format(notification.timestamp));
        if(notification.unreadCount == 1){
            notif.contentView.setViewVisibility(R.id.notification_unread_count, View.INVISIBLE);
        }else if(notification.unreadCount > 1){
            notif.contentView.setViewVisibility(R.id.notification_unread_count, View.VISIBLE);
            notif.contentView.setTextViewText(R.id.notification_unread_count, ""+ notification.unreadCount);
        }
        notif.contentView.setImageViewResource(R.id.notification_icon, notification.getIconRes());

        notif.bigContentView = new RemoteViews(context.getPackageName(), R.layout.custom_big_notification);
        notif.bigContentView.setTextViewText(R.id.big_notification_title, notification.getTitle());
        notif.bigContentView.setTextViewText(R.id.big_notification_text, notification.getMessage());
        notif.bigContentView.setTextViewText(R.id.big_notification_timestamp, new SimpleDateFormat("h:mm a").format(notification.timestamp));
        if(notification.unreadCount == 1){
            notif.bigContentView.setViewVisibility(R.id.big_notification_unread_count, View.INVISIBLE);
        }else if(notification.unreadCount > 1){
            notif.bigContentView.setViewVisibility(R.id.big_notification_unread_count, View.VISIBLE);
            notif.bigContentView.setTextViewText(R.id.big_notification_unread_count, ""+ notification.unreadCount);
        }
        notif.bigContentView.setImageViewResource(R.id.big_notification_icon, notification.getIconRes());

        NotificationManagerCompat.from(context).notify(notification.getType(), notif);
    }

    public static int incrementUnreadCountForType(Context context, int type) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, 0);
        int incrementedVal = prefs.getInt("type:" + type, 0) + 1;
        prefs.edit().putInt("type:" + type, incrementedVal).commit();

        return incrementedVal;
    }

    public static boolean meetsNotificationChannelsAPILevel() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
