package ata.squid.core.notifications;

import android.preference.PreferenceManager;

import ata.core.notifications.FirebaseMessagingReceiverBase;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.notifications.v2.HelpshiftNotificationUtil;

import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingReciever extends FirebaseMessagingReceiverBase {

    private boolean isHelpshiftNotificationEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(LocalNotification.OTHER_PREFS, false);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message is for helpshift
        if (HelpshiftNotificationUtil.isHelpshiftNotification(remoteMessage)) {
            // If they do not want notifications, do nothing
            if (!isHelpshiftNotificationEnabled()) return;
            // Convert the remoteMessage to the format expected by helpshift
            remoteMessage = HelpshiftNotificationUtil.convertNotification(remoteMessage);
            HelpshiftNotificationUtil.incrementUnreadMessageCount(this);
        }

        // Create a local notification from the remote message, increment the unread count for this message type,
        // and add the local notification to our notification manager
        LocalNotification notification = LocalNotification.fromMap(remoteMessage.getData());
        notification.unreadCount = NotificationUtils.incrementUnreadCountForType(this, notification.getType());
        NotificationUtils.generateNotification(this, notification);


        // Ping delivery event to metrics
        SquidApplication.sharedApplication.metricsManager.pingEvent(notification.getType()
                + "-c2dm_receive");
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // pass the new token on to helpshift
        HelpshiftNotificationUtil.handleNewToken(this, token);
    }
}
