/*
 * Static helpers that route Helpshift support pushes through the app's own notification path. The
 * receiver uses them in order: it detects the message by its "origin" data value, then checks
 * whether the webchat is open or the support category is off. Next it rewrites the payload in
 * place into the standard keys, and then bumps the Helpshift manager's unread counter.
 * handleNewToken passes a refreshed push token, with the current player, to that manager. Each
 * helper reaches app state through the service's Application. When that is not a SquidApplication
 * or a needed field is null, the helper does nothing or builds a fallback store.
 */
package ata.squid.core.notifications.v2;

import android.app.Application;
import android.app.Service;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.HelpshiftManager;
import ata.squid.core.notifications.v2.types.HelpshiftNotification;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.NotificationStore;

import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.core.HSContext;

import java.util.Map;

/**
 * Utility Class that converts Helpshift fcm push notifications into Panimal Squad compatible messages
 *
 */
public class HelpshiftNotificationUtil {

    public static boolean isHelpshiftNotification(RemoteMessage message) {
        String origin = message.getData().get("origin");
        // A message with no "origin" key gives null and is not Helpshift; the match is exact and
        // case-sensitive.
        return origin != null && origin.equals("helpshift");
    }

    public static boolean isNotificationEnabled(Service service) {

        // user is already seeing message, no need for notification
        if (HSContext.isWebchatOpen()) {
            return false;
        }

        Application application = service.getApplication();
        NotificationStore store = null;
        // When the application is not a SquidApplication, or its store field is null, a
        // NotificationStore is built from the service so the check can still run.
        if (application instanceof SquidApplication) {
            store = ((SquidApplication) application).notificationStore;
        }

        if (store == null) {
            store = new NotificationStore(service);
        }

        // Reads the cached category setting, so the result reflects whatever was last stored for
        // the support category.
        return store.isNotificationCategoryEnabledFromCache(HelpshiftNotification.getNotificationCategory());
    }

    /**
     * We actually know this is a PIMD support notification so we can override and convert this
     * notification into the local accepted format
     */
    public static RemoteMessage convertNotification(RemoteMessage message) {

        // The method writes into the map returned by getData and hands back the same message
        // object rather than building a new one.
        Map<String, String> payload = message.getData();
        // Expects an "alert" key, since a null body would throw at startsWith. For example,
        // "Support: Ticket updated" loses its 9-character prefix and becomes "Ticket updated".
        String body = payload.get("alert");
        // strip the "Support: " prefix
        String alert = body.startsWith("Support: ") ?
                body.substring(9) : body;

        // Type is written as the decimal string "351" because fromMap reads it with
        // Integer.parseInt.
        payload.put("type", String.valueOf(Notification.HELPSHIFT_UPDATE));
        payload.put("message", alert);

        return message;
    }

    public static void incrementUnreadMessageCount(Service service) {
        Application application = service.getApplication();
        if (application instanceof SquidApplication) {
            HelpshiftManager manager = ((SquidApplication) application).helpshiftManager;
            // With no manager the increment is skipped silently.
            if (manager != null) {
                manager.incrementUnreadMessageCount();
            }
        }
    }

    public static void handleNewToken(Service service, String token) {

        Application application = service.getApplication();
        if (!(application instanceof SquidApplication)) {
            return;
        }

        SquidApplication squidApp = (SquidApplication) application;
        if (squidApp.helpshiftManager == null) {
            return;
        }

        AccountStore accountStore = squidApp.accountStore;
        // Without a logged-in player there is no context to attach, so the token is not forwarded.
        if (accountStore == null || accountStore.getPlayer() == null) {
            return;
        }

        squidApp.helpshiftManager.updatePlayerContext(squidApp.accountStore.getPlayer(), token);
    }
}
