/*
 * Builds a scheduled local notification warning that a player item is about to expire. The
 * fromPlayerItem method reads a configured lead time, returns null when the warning moment has
 * already passed on server time, and otherwise formats a translated message naming the item. It
 * then stamps the warning at the local-time expiry minus the lead time. The tag is the item id,
 * and the notification reports preference key "other_notification".
 */
package ata.squid.core.notifications.v2.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.kaw.R;

import java.util.Date;

public class ItemWillExpireNotification extends LocalNotification {
	/**
	 * Holds the item id string; the getTag override returns this field.
	 */
	private final String tag;

    public ItemWillExpireNotification(String message, Date timestamp, String tag) {
        // Passes 352 as the server type, matching getType, so the channel lookup uses the same
        // code.
        super(message, timestamp, 352);
        // Each expiry warning counts as exactly one unread item.
        this.unreadCount = 1;
        this.tag = tag;
    }

    public static ItemWillExpireNotification fromPlayerItem(PlayerItem item) {
        SquidApplication application = SquidApplication.sharedApplication;

        // Lead time in seconds, read from an integer resource.
        long notifyBeforeExpirySeconds = application.getResources().getInteger(R.integer.notify_before_item_expiry_seconds);

        // This is the server-time instant at which to warn. For example, expireDate 10000 with a
        // lead of 3600 gives 6400, and a server time of 6400 or later returns null, meaning no
        // notification.
        long timeUntilExpiry = item.expireDate - notifyBeforeExpirySeconds;
        if (timeUntilExpiry <= application.getCurrentServerTime()) return null;

        String message = ActivityUtils.tr(R.string.item_will_expire, application.techTree.getItem(item.id).name).toString();

        // The expiry is converted to local clock time before scheduling. For example, if the local
        // expiry is 10050, the warning falls at 6450 seconds, which becomes Date(6450000 ms).
        long expiryTime = application.getLocalTimeFromServerTime(item.expireDate);
        long timeBefore = expiryTime - notifyBeforeExpirySeconds;

        Date timestamp = new Date(timeBefore * 1000);

        return new ItemWillExpireNotification(message, timestamp, String.valueOf(item.id));
    }

	@Override
	public int getType() {
		return 352;
	}

	@Override
	public CustomChannels getCustomChannel() {
		// Uses CustomChannels.fromType rather than NotificationChannels, unlike its sibling types.
		return CustomChannels.fromType(serverType);
	}


	@Override
	public CharSequence getMessage() {
		return ActivityUtils.tr(R.string.notification_open_app);
	}

	@Override
	public CharSequence getTitle() {
		return message;
	}

	@Override
	public String getTag() {
		return tag;
	}

	@Override
	public int getIconRes() {
		return R.drawable.notification_general;
	}

	@Override
	public String getPrefString() {
		return "other_notification";
	}

	@Override
	public Intent getIntent(Context context) {
		// No tap intent.
		return null;
	}
}
