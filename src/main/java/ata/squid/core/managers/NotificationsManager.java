/*
 * Fetches and updates the player's notification settings and sends notification metrics to the
 * server. getSettings sorts the fetched settings, stores them in NotificationStore and hands the
 * same sorted list to the callback. updateSettings changes one category on the server and updates
 * the store only after the server accepts. cacheSettingsInBackground runs getSettings on the
 * serial AsyncTask executor with no UI callback, only to fill the store.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.ModelException;
import ata.core.task.AsyncTask;
import ata.squid.core.models.settings.NotificationSetting;
import ata.squid.core.notifications.metrics.NotificationMetric;
import ata.squid.core.stores.NotificationStore;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsManager extends BaseRemoteManager {

    private final NotificationStore notificationStore;

    public NotificationsManager(Client client, NotificationStore notificationStore) {
        super(client);
        this.notificationStore = notificationStore;
    }

    /**
     * Fetches the notification settings in the background, without a UI callback,
     * so that the notification store gets filled.
     */
    public void cacheSettingsInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... geneva) {
                // A null callback means only the store update inside chain matters here.
                getSettings(null);
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public void dumpNotificationEvents(final List<NotificationMetric> metrics) {
        Map<String, Object> arguments = new HashMap<>();

        // The metrics list is converted to an array and sent as a JSON body under
        // "notification_events"; VoidCallback(null) means no caller is told the outcome.
        arguments.put("notification_events", metrics.toArray());
        client.performJSONRemoteCall("game/notification/track_notification_events/", null, arguments, new VoidCallback(null));
    }

    public void getSettings(final RemoteClient.Callback<ImmutableList<NotificationSetting>> uiCallback) {
        client.performRemoteCall("game/notification/settings/get_settings/", new ModelListCallback<NotificationSetting>(uiCallback, NotificationSetting.class) {
            @Override
            public ImmutableList<NotificationSetting> chain(JSONObject json) throws ModelException, JSONException {
                ImmutableList<NotificationSetting> notificationSettings = super.chain(json);
                // Sorted by the settings' natural ordering, so the store and the callback get the
                // same order whatever order the server used.
                ImmutableList<NotificationSetting> sortedList = Ordering.natural().immutableSortedCopy(notificationSettings);

                notificationStore.updateNotifications(sortedList);

                return sortedList;
            }
        });
    }

    public void updateSettings(final NotificationSetting notificationSetting, final boolean b, final RemoteClient.Callback<Void> uiCallback) {
        Bundle args = new Bundle();
        // categoryId is a string parsed to an int; a non-numeric id throws NumberFormatException
        // before any request is made.
        args.putInt("category_id", Integer.parseInt(notificationSetting.categoryId));
        args.putBoolean("setting", b);
        client.performRemoteCall("game/notification/settings/update_settings/", args, new ChainCallback<Void>(uiCallback) {
            @Override
            public Void chain(JSONObject json) {
                // The store changes only after a successful reply, so on failure the local setting
                // stays as it was.
                notificationStore.updateNotification(notificationSetting.categoryId, b);

                return null;
            }

            @Override
            public void onFailure(RemoteClient.Failure f) {
                // Failures go straight to uiCallback, so this method needs a non-null callback.
                uiCallback.onFailure(f);
            }
        });
    }
}
