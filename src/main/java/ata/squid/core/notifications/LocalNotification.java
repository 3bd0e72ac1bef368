package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ata.squid.core.notifications.types.HelpshiftNotification;
import ata.squid.core.notifications.types.HuntEventNotification;
import ata.squid.core.notifications.types.MessageNotification;
import ata.squid.core.notifications.types.NewFollowerNotification;
import ata.squid.core.notifications.types.NewFriendNotification;
import ata.squid.core.notifications.types.NewPrivateMessageNotification;
import ata.squid.core.notifications.types.NewWallPostNotification;
import ata.squid.core.notifications.types.RegenNotification;
import ata.squid.core.notifications.types.RelationshipNotification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public abstract class LocalNotification {
	public static final int NEW_FRIEND = 0;
	public static final int NEW_PRIVATE_MESSAGE = 1;
	public static final int NEW_WALL_POST = 2;
	public static final int NEW_FOLLOWER = 3;

	public static final String NEW_FRIEND_PREFS = "new_friend_notification";
	public static final String NEW_PRIVATE_MESSAGE_PREFS = "new_private_message_notification";
	public static final String NEW_WALL_POST_PREFS = "new_wall_post_notification";
	public static final String NEW_FOLLOWER_PREFS = "new_follower_notification";
	public static final String NEW_GROUP_MESSAGE_PREFS = "new_group_message_notification";
	public static final String OTHER_PREFS = "other_notification";

	public static final String VIBRATE = "vibrate";

	public static final int MESSAGE = 31;
	public static final int HUNT_EVENT = 38;


	// mission
	public static final int ACKNOWLEDGEMENT_TYPE = 1;
	public static final int GROUP_MISSION_COMPENSATION = 5;
	public static final int GROUP_MISSION_REWARD = 6;
	public static final int GROUP_MISSION_CUSTOM_REWARD = 7;
	public static final int GROUP_MISSION_ALERT = 10;

	public static final int WAR_REWARD = 8;
	public static final int GUILD_JOIN_REQUEST_ACCEPTED = 9;
	public static final int RELATIONSHIP = 11;
	public static final int GUILD_TOPIC_UPDATE = 12;
	public static final int CLAN_MEMBER_SOLD = 13;
	public static final int GUILD_ALERT = 14;
	public static final int ATTACKED = 15;
	public static final int MOD_ALERT = 16;
	
	// ally update
	public static final int ALLY_UPDATE = 70;

	public static final int NEW_GROUP_MESSAGE = 230;

	public static final int REGEN = 200;

	public static final int HELPSHIFT_UPDATE = 351;
	public static final int ITEM_WILL_EXPIRE = 352;

	protected final String message;
	protected final Date timestamp;
	protected final String batchId;
	protected final int serverType;
	public int unreadCount;

	protected LocalNotification(String message, Date timestamp, int serverType) {
		this.message = message;
		this.timestamp = timestamp;
		this.batchId = null;
		this.serverType = serverType;
	}
	
	protected LocalNotification(String message, Date timestamp, String batchId, int serverType) {
		this.message = message;
		this.timestamp = timestamp;
		this.batchId = batchId;
		this.serverType = serverType;
	}

	
	private LocalNotification() {
		this.message = null;
		this.timestamp = null;
		this.batchId = null;
		this.serverType = 0;
	}


	public static LocalNotification getAttackNotification() {
		return new RegenNotification();
	}

	public static LocalNotification getEventNotification() { return new HuntEventNotification(); }

	public static LocalNotification fromIntent(Intent intent) {
		int type = MESSAGE;
		try {
			type = Integer.parseInt(intent.getStringExtra("type"));
		} catch (Exception e) {
		}

		String message = intent.getStringExtra("message");

		Date timestamp;
		String timestampStr = intent.getStringExtra("timestamp");

		if (timestampStr != null) {
			try {
				timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timestampStr);
			} catch (ParseException e) {
				timestamp = new Date();
			}
		} else {
			timestamp = new Date();
		}

		switch (type) {
			case NEW_FRIEND:
				return new NewFriendNotification(
						message, timestamp,
						Integer.parseInt(intent.getStringExtra("friend_id")),
						intent.getStringExtra("friend_username"),
						type);

			case NEW_FOLLOWER:
				return new NewFollowerNotification(
						message, timestamp,
						Integer.parseInt(intent.getStringExtra("follower_id")),
						intent.getStringExtra("follower_username"),
						type);


			case NEW_PRIVATE_MESSAGE:
				return new NewPrivateMessageNotification(
						message, timestamp,
						Integer.parseInt(intent.getStringExtra("sender_id")),
						intent.getStringExtra("sender_username"),
						intent.getStringExtra("message_body"),
						type);

			case NEW_WALL_POST:
				return new NewWallPostNotification(
						message, timestamp,
						Integer.parseInt(intent.getStringExtra("poster_id")),
						intent.getStringExtra("poster_username"),
						intent.getStringExtra("post"),
						type);

			case RELATIONSHIP:
				return new RelationshipNotification(
						message, timestamp, type
				);

			default:
				String batchId = intent.getStringExtra("batch_id");
				String intentUri = intent.getStringExtra("intent_uri");
				return new MessageNotification(message, timestamp, batchId, intentUri, type);
		}
	}

	public static LocalNotification fromMap(Map<String, String> data) {
		int type;
		if (data.containsKey("type")) {
			type = Integer.parseInt(data.get("type"));
		} else {
			type = MESSAGE;
		}

		String message;
		if (data.containsKey("message")) {
			message = data.get(("message"));
		} else {
			message = "";
		}

		String timestampStr;
		if (data.containsKey("timestamp")) {
			timestampStr = data.get("timestamp");
		} else {
			timestampStr = null;
		}

		Date timestamp;
		if (timestampStr != null) {
			try {
				timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timestampStr);
			} catch (ParseException e) {
				timestamp = new Date();
			}
		} else {
			timestamp = new Date();
		}

		switch (type) {
			case NEW_FRIEND:
				return new NewFriendNotification(
					message, timestamp,
					Integer.parseInt(data.get("friend_id")),
					data.get("friend_username"),
					type);

			case NEW_FOLLOWER:
				return new NewFollowerNotification(
					message, timestamp,
					Integer.parseInt(data.get("follower_id")),
					data.get("follower_username"),
					type);


			case NEW_PRIVATE_MESSAGE:
				return new NewPrivateMessageNotification(
					message, timestamp,
					Integer.parseInt(data.get("sender_id")),
					data.get("sender_username"),
					data.get("message_body"),
					type);

			case NEW_WALL_POST:
				return new NewWallPostNotification(
					message, timestamp,
					Integer.parseInt(data.get("poster_id")),
					data.get("poster_username"),
					data.get("post"),
					type);

			case RELATIONSHIP:
				return new RelationshipNotification(
					message, timestamp, type
				);

			case HELPSHIFT_UPDATE:
				return new HelpshiftNotification(
						message, timestamp, type
				);

			default:
				String batchId = data.get("batch_id");
				String intentUri = data.get("intent_uri");
				return new MessageNotification(message, timestamp, batchId, intentUri, type);
		}
	}

	public abstract int getType();

	public abstract CharSequence getMessage();

	public abstract CharSequence getTitle();

	public abstract int getIconRes();

	public abstract Intent getIntent(Context context);

	public abstract CustomChannels getCustomChannel();

	public String getBatchId() {
		return batchId;
	}

	protected boolean userAlphaOnlyIcon() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public abstract String getPrefString();

    public String getTag() {
		return null;
    }
}
