/*
 * Item helpers backed by the application's tech tree and notification utilities. One checks
 * whether a player item already holds its maximum number of stacked lifetimes; the other replaces
 * an item's pending expiry notification.
 */
package ata.common;

import android.content.Context;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.notifications.NotificationUtils;
import ata.squid.core.notifications.v2.types.ItemWillExpireNotification;

public class InventoryUtils {
    public static boolean atMaxActiveCount(PlayerItem item) {
        if (item == null) return false;
        if (item.expireDate == null) return false;
        SquidApplication core = SquidApplication.sharedApplication;
        Item itemDetails = core.techTree.getItem(item.id);
        // A missing or zero cap means the item has no limit.
        if (itemDetails.maxActiveCount == null || itemDetails.maxActiveCount == 0) return false;
        final long expireDate = item.expireDate;
        // Removes all but one lifetime from the expiry time. Example: expiry 1000, lifetime 100
        // and cap 3 give 800, so at server time 700 the item counts as full because more than two
        // lifetimes remain.
        final long remainingActiveLifetime = expireDate - ((long)itemDetails.lifetime * (itemDetails.maxActiveCount-1));
        return remainingActiveLifetime > core.getCurrentServerTime();
    }

    public static void scheduleItemExpiryNotification(Context context, PlayerItem item) {
        // Make sure that if there was a previous item expiry notification, it is cleared first
        NotificationUtils.cancelType(context, 352, String.valueOf(item.id));
        ItemWillExpireNotification n = ItemWillExpireNotification.fromPlayerItem(item);
        NotificationUtils.generateNotification(context, n);
    }
}
