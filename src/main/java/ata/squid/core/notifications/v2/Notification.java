/*
 * Builds LocalNotification subclasses from push payloads. fromIntent reads Intent string extras
 * and fromMap reads a string map; both parse type, message, a "yyyy-MM-dd HH:mm:ss" timestamp,
 * batch id and intent URI. Types needing extra sender, friend or poster fields are constructed
 * directly. All others go to notificationFromType, which groups type codes into families and falls
 * back to MessageNotification. The int constants name some codes, while others appear only as
 * literals here and in NotificationChannels. Of the two parsers, only fromMap recognizes
 * HELPSHIFT_UPDATE.
 */
package ata.squid.core.notifications.v2;

import android.content.Intent;

import ata.squid.core.notifications.LocalNotification;
import ata.squid.core.notifications.v2.types.AttackedNotification;
import ata.squid.core.notifications.v2.types.ClanMemberSoldNotification;
import ata.squid.core.notifications.v2.types.GiftNotification;
import ata.squid.core.notifications.v2.types.GroupMessageNotification;
import ata.squid.core.notifications.v2.types.GroupMissionNotification;
import ata.squid.core.notifications.v2.types.GuildNotification;
import ata.squid.core.notifications.v2.types.HelpshiftNotification;
import ata.squid.core.notifications.v2.types.MessageNotification;
import ata.squid.core.notifications.v2.types.ModNotification;
import ata.squid.core.notifications.v2.types.NewFollowerNotification;
import ata.squid.core.notifications.v2.types.NewFriendNotification;
import ata.squid.core.notifications.v2.types.NewPrivateMessageNotification;
import ata.squid.core.notifications.v2.types.NewWallPostNotification;
import ata.squid.core.notifications.v2.types.PanelMassNotification;
import ata.squid.core.notifications.v2.types.PanelUserNotification;
import ata.squid.core.notifications.v2.types.RegenNotification;
import ata.squid.core.notifications.v2.types.RelationshipNotification;
import ata.squid.core.notifications.v2.types.RewardNotification;
import ata.squid.core.notifications.v2.types.TimerCompletedNotification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Notification {

    /**
     * Type codes shared with NotificationChannels.fromType; payloads carry them as decimal strings
     * in the "type" field.
     */
    public static final int PANEL_USER_NOTIFICATION = 17;
    public static final int GUILD_JOIN_REQUEST_REJECTED = 18;
    public static final int GUILD_DISBANDED = 19;
    public static final int GUILD_MEMBER_ROLE_CHANGED = 20;
    public static final int GUILD_MEMBER_MUTED = 21;
    public static final int GUILD_MEMBER_UNMUTED = 22;
    public static final int GUILD_KICKED = 23;

    public static final int GROUP_MISSION_MOVED_FORWARD = 24;
    public static final int GROUP_MISSION_EXTENDED = 25;
    public static final int GROUP_MISSION_FORFEITED = 26;
    public static final int GROUP_MISSION_STARTED = 27;

    public static final int REWARDS_AVAILABLE = 29;

    public static final int GIFT_RECEIVED = 30;
    public static final int GIFT_ACCEPTED = 31;
    public static final int GIFT_REJECTED = 32;

    public static final int RELATIONSHIP_REQUESTED = 33;
    public static final int RELATIONSHIP_ACCEPTED = 34;
    public static final int RELATIONSHIP_REJECTED = 35;
    public static final int RELATIONSHIP_DATE_STARTED = 36;
    public static final int RELATIONSHIP_BREAKUP = 37;

    public static final int MOD_SILENCED = 38;
    public static final int MOD_WARNING = 39;
    public static final int MOD_CLEARED_STATUS = 40;

    public static final int TIMER_COMPLETED = 41;
    public static final int PANEL_MASS_NOTIFICATION = 42;
    /**
     * Listed out of order: 28 sits between GROUP_MISSION_STARTED (27) and REWARDS_AVAILABLE (29).
     */
    public static final int EVENT_REWARDS_AVAILABLE = 28;
    public static final int EVENT_LEADERBOARD_REWARDED = 350;

    /**
     * HelpshiftNotificationUtil.convertNotification writes this code into converted Helpshift
     * payloads.
     */
    public static final int HELPSHIFT_UPDATE = 351;

    /**
     * Family types receive the code twice in their constructors. RelationshipNotification gets
     * neither batch id nor intent URI. Type 200 discards every payload field. Any unmatched code
     * still yields a displayable MessageNotification.
     */
    private static LocalNotification notificationFromType(String pushMessage, Date timestamp, String batchId, String intentUri, int type) {
        switch (type) {
            // Codes 5–7 join the reward family with 28, 29 and 350; code 8 is not listed here and
            // so becomes a MessageNotification.
            case 5:
            case 6:
            case 7:
            case EVENT_REWARDS_AVAILABLE:
            case REWARDS_AVAILABLE:
            case EVENT_LEADERBOARD_REWARDED:
                return new RewardNotification(pushMessage, timestamp, batchId, intentUri, type, type);
            // Guild family: literals 9, 12 and 14 plus the named codes 18 to 23.
            case 9:
            case 12:
            case 14:
            case GUILD_JOIN_REQUEST_REJECTED:
            case GUILD_DISBANDED:
            case GUILD_MEMBER_ROLE_CHANGED:
            case GUILD_MEMBER_MUTED:
            case GUILD_MEMBER_UNMUTED:
            case GUILD_KICKED:
                return new GuildNotification(pushMessage, timestamp, batchId, intentUri, type, type);
            case 13:
                return new ClanMemberSoldNotification(pushMessage, timestamp, batchId, intentUri, type);
            case 15:
                return new AttackedNotification(pushMessage, timestamp, batchId, intentUri, type);
            // Group mission family: literal 10 plus the named codes 24 to 27.
            case 10:
            case GROUP_MISSION_MOVED_FORWARD:
            case GROUP_MISSION_EXTENDED:
            case GROUP_MISSION_FORFEITED:
            case GROUP_MISSION_STARTED:
                return new GroupMissionNotification(pushMessage, timestamp, batchId, intentUri, type, type);
            case 230:
                return new GroupMessageNotification(pushMessage, timestamp, batchId, intentUri, type);
            case GIFT_RECEIVED:
            case GIFT_ACCEPTED:
            case GIFT_REJECTED:
                return new GiftNotification(pushMessage, timestamp, batchId, intentUri, type, type);
            case RELATIONSHIP_REQUESTED:
            case RELATIONSHIP_ACCEPTED:
            case RELATIONSHIP_REJECTED:
            case RELATIONSHIP_DATE_STARTED:
            case RELATIONSHIP_BREAKUP:
                return new RelationshipNotification(pushMessage, timestamp, type, type);
            case MOD_SILENCED:
            case MOD_WARNING:
            case MOD_CLEARED_STATUS:
                return new ModNotification(pushMessage, timestamp, batchId, intentUri, type, type);
            case 200:
                // Built with no arguments, so message, timestamp, batch id and URI are not passed
                // on.
                return new RegenNotification();
            case TIMER_COMPLETED:
                return new TimerCompletedNotification(pushMessage, timestamp, batchId, intentUri, type);
            default:
                // Unknown codes, such as 351 arriving through fromIntent, end up here.
                return new MessageNotification(pushMessage, timestamp, batchId, intentUri, type);
        }
    }

    /**
     * Reads every field with getStringExtra, so each extra must have been put as a String; a
     * missing extra gives null.
     */
    public static LocalNotification fromIntent(Intent intent) {

        // Defaults to GIFT_ACCEPTED (31) when the extra is absent or not numeric, because parseInt
        // throws on null and bad text and the catch swallows it.
        int type = GIFT_ACCEPTED;

        try {
            type = Integer.parseInt(intent.getStringExtra("type"));
        } catch (Exception ignored) {
            // default
        }

        String pushMessage = intent.getStringExtra("message");

        // The pattern uses 24-hour hours and is parsed in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestampStr = intent.getStringExtra("timestamp");
        Date timestamp;

        // A missing or unparseable timestamp falls back to the current time.
        if (timestampStr != null) {
            try {
                timestamp = format.parse(timestampStr);
            } catch (ParseException e) {
                timestamp = new Date();
            }
        } else {
            timestamp = new Date();
        }

        String batchId = intent.getStringExtra("batch_id");
        String intentUri = intent.getStringExtra("intent_uri");

        switch (type) {
            case 0:
                // The id parses below are not guarded, so a missing or non-numeric id extra makes
                // fromIntent throw NumberFormatException.
                int friendId = Integer.parseInt(intent.getStringExtra("friend_id"));
                String friendUsername = intent.getStringExtra("friend_username");
                return new NewFriendNotification(pushMessage, timestamp, friendId, friendUsername, type);
            case 3:
                int followerId = Integer.parseInt(intent.getStringExtra("follower_id"));
                String followerUsername = intent.getStringExtra("follower_username");
                return new NewFollowerNotification(pushMessage, timestamp, followerId, followerUsername, type);
            // Types 17 and 1 read the same three sender extras but build different classes.
            case Notification.PANEL_USER_NOTIFICATION:
                final int senderId = Integer.parseInt(intent.getStringExtra("sender_id"));
                final String senderUsername = intent.getStringExtra("sender_username");
                final String senderMessage = intent.getStringExtra("message_body");
                return new PanelUserNotification(pushMessage, timestamp, senderId, senderUsername, senderMessage, type);
            case 1:
                final int senderId2 = Integer.parseInt(intent.getStringExtra("sender_id"));
                final String senderUsername2 = intent.getStringExtra("sender_username");
                final String senderMessage2 = intent.getStringExtra("message_body");
                return new NewPrivateMessageNotification(pushMessage, timestamp, senderId2, senderUsername2, senderMessage2, type);
            case 2:
                int posterId = Integer.parseInt(intent.getStringExtra("poster_id"));
                String posterUsername = intent.getStringExtra("poster_username");
                String post = intent.getStringExtra("post");
                return new NewWallPostNotification(pushMessage, timestamp, posterId, posterUsername, post, type);
            case Notification.PANEL_MASS_NOTIFICATION:
                return new PanelMassNotification(pushMessage, timestamp, batchId, intentUri, type);
            // Covers every code not handled above, including 351 on this path.
            default:
                return notificationFromType(pushMessage, timestamp, batchId, intentUri, type);
        }
    }

    /**
     * Constructs a LocalNotification from a map.
     *
     * @param data the map representation of the notification
     * @return a LocalNotification.
     */
    public static LocalNotification fromMap(Map<String, String> data) {
        // Unlike fromIntent, a present but non-numeric "type" throws here; only a missing key
        // falls back to 31.
        int type = GIFT_ACCEPTED;
        if (data.containsKey("type")) {
            type = Integer.parseInt(data.get("type"));
        }

        // A missing message becomes an empty string rather than null.
        String pushMessage = "";
        if (data.containsKey("message")) {
            pushMessage = data.get("message");
        }

        // Timestamp, batch id and intent URI each fall back to null when their key is absent.
        String dateStr;
        if (data.containsKey("timestamp")) {
            dateStr = data.get("timestamp");
        } else {
            dateStr = null;
        }

        String batchId;
        if (data.containsKey("batch_id")) {
            batchId = data.get("batch_id");
        } else {
            batchId = null;
        }

        String intentUri;
        if (data.containsKey("intent_uri")) {
            intentUri = data.get("intent_uri");
        } else {
            intentUri = null;
        }

        SimpleDateFormat format;
        Date timestamp;

        // The formatter is created only when there is a string to parse, and a failed parse uses
        // the current time.
        if (dateStr != null) {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                timestamp = format.parse(dateStr);
            } catch (ParseException e) {
                timestamp = new Date();
            }
        } else {
            timestamp = new Date();
        }

        // Same dispatch as fromIntent, with HELPSHIFT_UPDATE added so converted Helpshift messages
        // get their own class.
        switch (type) {
            case 0:
                int friendId = Integer.parseInt(data.get("friend_id"));
                String friendUsername = data.get("friend_username");
                return new NewFriendNotification(pushMessage, timestamp, friendId, friendUsername, type);
            case 3:
                int followerId = Integer.parseInt(data.get("follower_id"));
                String followerUsername = data.get("follower_username");
                return new NewFollowerNotification(pushMessage, timestamp, followerId, followerUsername, type);
            case 2:
                int posterId = Integer.parseInt(data.get("poster_id"));
                String posterUsername = data.get("poster_username");
                String post = data.get("post");
                return new NewWallPostNotification(pushMessage, timestamp, posterId, posterUsername, post, type);
            case Notification.PANEL_USER_NOTIFICATION:
                final int senderId = Integer.parseInt(data.get("sender_id"));
                final String senderUsername = data.get("sender_username");
                final String senderMessage = data.get("message_body");
                return new PanelUserNotification(pushMessage, timestamp, senderId, senderUsername, senderMessage, type);
            case 1:
                final int senderId2 = Integer.parseInt(data.get("sender_id"));
                final String senderUsername2 = data.get("sender_username");
                final String senderMessage2 = data.get("message_body");
                return new NewPrivateMessageNotification(pushMessage, timestamp, senderId2, senderUsername2, senderMessage2, type);
            case Notification.PANEL_MASS_NOTIFICATION:
                return new PanelMassNotification(pushMessage, timestamp, batchId, intentUri, type);
            case Notification.HELPSHIFT_UPDATE:
                // Built from message, timestamp and type only; batch id and intent URI are not
                // used.
                return new HelpshiftNotification(pushMessage, timestamp, type);
            default:
                return notificationFromType(pushMessage, timestamp, batchId, intentUri, type);
        }
    }
}
