/*
 * Runs an Intent-based push through the same steps as FirebaseMessagingReceiver.
 * Notification.fromIntent parses the extras, RECEIVE is tracked, the unread count for the type is
 * incremented and displayed, and IMPRESSION is tracked. There is no Helpshift conversion on this
 * path. The ping name carries the caller's platform string as its suffix.
 */
package ata.squid.core.notifications.v2;

import android.content.Context;
import android.content.Intent;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.core.notifications.NotificationUtils;
import ata.squid.core.notifications.metrics.NotificationEventType;
import ata.squid.core.notifications.metrics.NotificationMetricsRepository;

public class IntentServiceUtils {

    public static void processPushNotificationMessage(Context context, Intent intent, String platform) {

        final NotificationMetricsRepository metricsRepository = new NotificationMetricsRepository(context);
        LocalNotification notification = Notification.fromIntent(intent);

        metricsRepository.trackNotificationMetric(NotificationEventType.RECEIVE, notification.getType());
        notification.unreadCount = NotificationUtils.incrementUnreadCountForType(context, notification.getType());

        NotificationUtils.generateNotification(context, notification);
        metricsRepository.trackNotificationMetric(NotificationEventType.IMPRESSION, notification.getType());

        // For type 30 and platform P the event is "30-P".
        SquidApplication.sharedApplication.metricsManager.pingEvent(notification.getType() + "-" + platform);
    }

}
