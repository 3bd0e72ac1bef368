/*
 * Maps a notification type code to the CustomChannels entry it is posted on. The groups are
 * reward, gift, group chat, club, friend, follower, private message, news, wall, PvP, tutor,
 * timer, moderation, support and relationship. Any code not listed falls through to MISC_ACTIVITY.
 * Codes match the constants in Notification, and some, like 8, 16, 70 and 352, appear only here.
 */
package ata.squid.core.notifications.v2;

import ata.squid.core.notifications.CustomChannels;

/**
 * Util class for assigning a custom channel id based on incoming notification type.
 */
public class NotificationChannels {

    /** retrieve the NotificationChannels that this notification should be a part of,
     * by using the notification type.
     */
    public static CustomChannels fromType(int type) {
        // Every group ends in a return, so the fall-through markers only separate lists of codes
        // sharing one channel.
        switch (type) {
            // Code 8 is on the reward channel even though notificationFromType builds it as a
            // MessageNotification.
            case 5:
            case 6:
            case 7:
            case 8:
                // fall-through
            case Notification.REWARDS_AVAILABLE:
            case Notification.EVENT_REWARDS_AVAILABLE:
                // fall-through
            case Notification.EVENT_LEADERBOARD_REWARDED:
                return CustomChannels.REWARD_ACTIVITY;
            case Notification.GIFT_ACCEPTED:
            case Notification.GIFT_RECEIVED:
            case Notification.GIFT_REJECTED:
                return CustomChannels.GIFT_ACTIVITY;
            case 230:
                return CustomChannels.GROUP_CHAT_ACTIVITY;
            // One channel holds both guild codes (9, 12, 14, 18–23) and group mission codes (10,
            // 24–27); for example, 25 GROUP_MISSION_EXTENDED returns CLUB_ACTIVITY.
            case 9:
            case 10:
            case Notification.GUILD_DISBANDED:
            case Notification.GROUP_MISSION_EXTENDED:
            case Notification.GROUP_MISSION_FORFEITED:
            case Notification.GROUP_MISSION_MOVED_FORWARD:
            case Notification.GROUP_MISSION_STARTED:
                // fall-through
            case Notification.GUILD_KICKED:
            case Notification.GUILD_MEMBER_MUTED:
            case Notification.GUILD_MEMBER_ROLE_CHANGED:
            case Notification.GUILD_MEMBER_UNMUTED:
                // fall-through
            case Notification.GUILD_JOIN_REQUEST_REJECTED:
            case 12:
            case 14:
                return CustomChannels.CLUB_ACTIVITY;
            case 0:
                return CustomChannels.FRIEND_ACTIVITY;
            case 3:
                return CustomChannels.FOLLOWER_ACTIVITY;
            case 1:
                return CustomChannels.PRIVATE_MESSAGE;
            case Notification.PANEL_MASS_NOTIFICATION:
            case Notification.PANEL_USER_NOTIFICATION:
                return CustomChannels.PIMD_NEWS;
            case 2:
                return CustomChannels.WALL_ACTIVITY;
            case 15:
                return CustomChannels.PVP_ACTIVITY;
            // Code 13, built as a ClanMemberSoldNotification, shares the tutor channel with 70.
            case 13:
            case 70:
                return CustomChannels.TUTOR_ACTIVITY;
            case Notification.TIMER_COMPLETED:
            // Code 352 has no named constant but shares the timer channel with 41.
            case 352:
                return CustomChannels.TIMER_ACTIVITY;
            case 16:
            case Notification.MOD_CLEARED_STATUS:
            case Notification.MOD_WARNING:
            case Notification.MOD_SILENCED:
                return CustomChannels.MOD_ACTIONS;
            // Converted Helpshift messages, type 351, land on the support channel.
            case Notification.HELPSHIFT_UPDATE:
                return CustomChannels.PIMD_SUPPORT;
            case 11:
            case Notification.RELATIONSHIP_ACCEPTED:
            case Notification.RELATIONSHIP_BREAKUP:
            case Notification.RELATIONSHIP_DATE_STARTED:
            case Notification.RELATIONSHIP_REJECTED:
            case Notification.RELATIONSHIP_REQUESTED:
                return CustomChannels.RELATIONSHIP_ACTIVITY;
        }
        // Reached for any code not listed, such as 200 from a RegenNotification.
        return CustomChannels.MISC_ACTIVITY;
    }
}
