package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.squid.core.application.SquidApplication;

public class IntentServiceUtils {

	public static void processPushNotificationMessage(Context context, Intent intent, String providerType) {
		LocalNotification notification = LocalNotification.fromIntent(intent);
		notification.unreadCount = NotificationUtils.incrementUnreadCountForType(context, notification.getType());
		NotificationUtils.generateNotification(context, notification);

		// ping event to metrics
		SquidApplication.sharedApplication.metricsManager.pingEvent(notification.getType()
				+ "-" + providerType);
	}
}
