/*
 * Stores one boolean per category id in its own preferences file; bulk and single updates both
 * commit at once, and reads fall back to true for unknown ids.
 */
package ata.squid.core.stores;

import android.content.Context;
import android.content.SharedPreferences;

import ata.squid.core.models.settings.NotificationSetting;

import com.google.common.collect.ImmutableList;

/**
 * Keeps the server's notification category switches in preferences, so services can check them
 * without a login. A category never fetched reads as enabled.
 */
public class NotificationStore {
    public static final String PREFS_NAME = "NotificationStore";

    private final SharedPreferences prefs;

    public NotificationStore(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void updateNotifications(ImmutableList<NotificationSetting> settings) {
        SharedPreferences.Editor editor = prefs.edit();
        for (NotificationSetting setting : settings) {
            // A setting the server leaves out counts as on
            editor.putBoolean(setting.categoryId, setting.setting == null || setting.setting);
        }
        // One commit covers the whole batch; commit writes synchronously on the calling thread.
        editor.commit();
    }

    public void updateNotification(String categoryId, boolean enabled) {
        // Overwrites whatever the last bulk update stored for this category.
        prefs.edit().putBoolean(categoryId, enabled).commit();
    }

    public boolean isNotificationCategoryEnabledFromCache(String categoryId) {
        return prefs.getBoolean(categoryId, true);
    }
}
