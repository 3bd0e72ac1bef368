/*
 * Defines a support-conversation notification. The server message is shown as the body after emoji
 * conversion, under a fixed translated title. Tapping opens FeedbackCommonActivity with extras
 * asking it to show the conversation and launch home. The category string is exposed statically
 * for callers that need it without an instance.
 */
package ata.squid.core.notifications.v2.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.squid.common.FeedbackCommonActivity;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.core.notifications.v2.NotificationChannels;
import ata.squid.kaw.R;

import java.util.Date;

public class HelpshiftNotification extends LocalNotification {
	/**
	 * Category value returned by getNotificationCategory.
	 */
	public static final String PIMD_SUPPORT_CATEGORY = "2";

    public HelpshiftNotification(String message, Date timestamp, int serverType) {
        // Uses the base constructor without a tag, unlike the link-based types.
        super(message, timestamp, serverType);
    }

	@Override
	public int getType() {
		// Fixed type code.
		return 351;
	}

	@Override
	public CustomChannels getCustomChannel() {
		return NotificationChannels.fromType(serverType);
	}

	@Override
	public Intent getIntent(Context context) {
		// Builds an explicit intent for FeedbackCommonActivity rather than a URI view, so it never
		// returns null.
		Intent intent = new Intent(context, FeedbackCommonActivity.class);
		// Both boolean extras are read by the target activity under these exact keys; renaming
		// them here alone would break that contract.
		intent.putExtra("showConversation", true);
        intent.putExtra("launchHome", true);
		return intent;
	}

	@Override
	public CharSequence getMessage() {
		// The server text is the body here, the reverse of the link-based types; emoji conversion
		// happens before display.
		return Emoji.convertImageEmojiIfNeeded(message);
	}

	@Override
	public CharSequence getTitle() {
		return ActivityUtils.tr(R.string.notification_helpshift);
	}

    /**
     * Static, so it can be read without building a notification.
     */
    public static String getNotificationCategory() {
        return PIMD_SUPPORT_CATEGORY;
    }

	@Override
	public int getIconRes() {
		return R.drawable.notification_general;
	}
	@Override
	public String getPrefString() {
		return null;
	}
}
