/*
 * Turns each incoming Firebase push message into a shown local notification. A message whose
 * origin is Helpshift is dropped if support notifications are off, and otherwise rewritten into
 * the app's payload format first. The data map is then parsed by Notification.fromMap and tracked
 * as RECEIVE. Its per-type unread count is incremented, it is displayed and tracked as IMPRESSION,
 * and a receive event is pinged. Token refreshes go to the base class and then to Helpshift.
 */
package ata.squid.core.notifications.v2;

import ata.core.notifications.FirebaseMessagingReceiverBase;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.core.notifications.NotificationUtils;
import ata.squid.core.notifications.metrics.NotificationEventType;
import ata.squid.core.notifications.metrics.NotificationMetricsRepository;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Notification Receiver that ultimately calls {@link NotificationUtils#generateNotification}
 *
 */
public class FirebaseMessagingReceiver extends FirebaseMessagingReceiverBase {


    @Override
    public void onMessageReceived(RemoteMessage message) {

        // for Helpshift messages we have to convert to standard notification format
        if (HelpshiftNotificationUtil.isHelpshiftNotification(message)) {

            // Returning here discards the message before any metric, unread count or display
            // happens.
            if (!HelpshiftNotificationUtil.isNotificationEnabled(this)) {
                return;
            }
            // Conversion must come before fromMap so the data map carries type 351 and a "message"
            // key; without it the payload would not parse as a HelpshiftNotification.
            message = HelpshiftNotificationUtil.convertNotification(message);
            HelpshiftNotificationUtil.incrementUnreadMessageCount(this);
        }

        final LocalNotification notification = Notification.fromMap(message.getData());
        final NotificationMetricsRepository metricsRepository = new NotificationMetricsRepository(this);

        metricsRepository.trackNotificationMetric(NotificationEventType.RECEIVE, notification.getType());
        // The count is stored on the notification before generateNotification so the displayed
        // notification can carry it.
        notification.unreadCount = NotificationUtils.incrementUnreadCountForType(this, notification.getType());

        NotificationUtils.generateNotification(this, notification);
        metricsRepository.trackNotificationMetric(NotificationEventType.IMPRESSION, notification.getType());

        // A converted Helpshift message, for example, pings "351-c2dm_receive".
        SquidApplication.sharedApplication.metricsManager.pingEvent(notification.getType() + "-c2dm_receive");
    }

    /**
     *
     * For Helpshift push notifications to be possible
     *
     */
    @Override
    public void onNewToken(String token) {
        // The base class handles the token first; the Helpshift step below returns early when
        // there is no app manager or player.
        super.onNewToken(token);
        HelpshiftNotificationUtil.handleNewToken(this, token);
    }
}
