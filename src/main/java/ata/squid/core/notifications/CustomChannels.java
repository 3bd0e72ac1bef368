package ata.squid.core.notifications;

import android.app.NotificationManager;

import ata.common.ActivityUtils;
import ata.squid.kaw.R;

public enum CustomChannels {
    NEW_FRIEND("0", "New Friend", "New friend message", NotificationManager.IMPORTANCE_DEFAULT),
    NEW_PRIVATE_MESSAGE("1", "New Private Message", "New private message", NotificationManager.IMPORTANCE_DEFAULT),
    NEW_WALL_POST("2", "New Wall Post", "New wall post", NotificationManager.IMPORTANCE_DEFAULT),
    GROUP_MISSION("5", "Group Mission Alert", ActivityUtils.tr(R.string.custom_channel_group_mission_desc).toString()
            , NotificationManager.IMPORTANCE_DEFAULT),
    ALLY_UPDATE("70", "Ally Update", "Any updates to allies", NotificationManager.IMPORTANCE_DEFAULT),
    ATTACK_UPDATE("6", "Attack Update", "Any messages related to being attacked", NotificationManager.IMPORTANCE_DEFAULT),
    NEW_GROUP_MESSAGE("230", "New Group Message", "New group message", NotificationManager.IMPORTANCE_DEFAULT),
    OTHER("71", "Other Notifications", "Any other notifications", NotificationManager.IMPORTANCE_DEFAULT),
    PIMD_NEWS("11", "PIMD News", "PIMD news from the game team", NotificationManager.IMPORTANCE_DEFAULT),
    PIMD_SUPPORT("12", "PIMD Support", "Support ticket is updated", NotificationManager.IMPORTANCE_DEFAULT),
    MOD_ACTIONS("13", "Moderator Actions", "Moderator actions on your account", NotificationManager.IMPORTANCE_DEFAULT),
    CLUB_ACTIVITY("14", "ClubActivity", "What's happening with your club", NotificationManager.IMPORTANCE_DEFAULT),
    RELATIONSHIP_ACTIVITY("15", "Relationship Activity", "What's happening with your relationship", NotificationManager.IMPORTANCE_DEFAULT),
    FRIEND_ACTIVITY("16", "Friend Activity", "What's happening with your friends", NotificationManager.IMPORTANCE_DEFAULT),
    FOLLOWER_ACTIVITY("17", "Follower Activity", "PIMD news from the game team", NotificationManager.IMPORTANCE_DEFAULT),
    WALL_ACTIVITY("18", "Wall Activity", "PIMD news from the game team", NotificationManager.IMPORTANCE_DEFAULT),
    TUTOR_ACTIVITY("19", "Tutor Activity", "PIMD news from the game team", NotificationManager.IMPORTANCE_DEFAULT),
    GIFT_ACTIVITY("20", "Gift Activity", "PIMD news from the game team", NotificationManager.IMPORTANCE_DEFAULT),
    PRIVATE_MESSAGE("21", "Private Message", "PIMD news from the game team", NotificationManager.IMPORTANCE_DEFAULT),
    GROUP_CHAT_ACTIVITY("22", "Group Chat Activity", "PIMD news from the game team", NotificationManager.IMPORTANCE_DEFAULT),
    REWARD_ACTIVITY("23", "Reward Activity", "PIMD news from the game team", NotificationManager.IMPORTANCE_DEFAULT),
    TIMER_ACTIVITY("24", "Timer Activity", "PIMD news from the game team", NotificationManager.IMPORTANCE_DEFAULT),
    PVP_ACTIVITY("25", "PVP Activity", "PIMD news from the game team", NotificationManager.IMPORTANCE_DEFAULT),
    MISC_ACTIVITY("26", "Misc Activity", "PIMD news from the game team", NotificationManager.IMPORTANCE_DEFAULT)
    ;

    private final String CHANNEL_ID;
    private final String CHANNEL_NAME;
    private final String DESCRIPTION;
    private final int PRIORITY;

    CustomChannels(String channelId, String channelName, String longTextDescription, int priority) {
        CHANNEL_ID = channelId;
        CHANNEL_NAME = channelName;
        DESCRIPTION = longTextDescription;
        PRIORITY = priority;
    }

    public static CustomChannels fromType(int type) {
        switch (type) {
            case LocalNotification.NEW_FRIEND:
            case 3:
                return NEW_FRIEND;
            case LocalNotification.NEW_PRIVATE_MESSAGE:
                return NEW_PRIVATE_MESSAGE;
            case LocalNotification.NEW_WALL_POST:
                return NEW_WALL_POST;
            case LocalNotification.NEW_GROUP_MESSAGE:
                return NEW_GROUP_MESSAGE;
            // group_mission
            case LocalNotification.GROUP_MISSION_ALERT:
            case LocalNotification.GROUP_MISSION_CUSTOM_REWARD:
            case LocalNotification.GROUP_MISSION_REWARD:
            case LocalNotification.GROUP_MISSION_COMPENSATION:
                return GROUP_MISSION;
            // ally update
            case LocalNotification.ALLY_UPDATE:
                return ALLY_UPDATE;
            // attack alert
            case LocalNotification.ATTACKED:
                return ATTACK_UPDATE;
            case LocalNotification.CLAN_MEMBER_SOLD:
            case LocalNotification.GUILD_TOPIC_UPDATE:
            case LocalNotification.GUILD_JOIN_REQUEST_ACCEPTED:
            case LocalNotification.HUNT_EVENT:
            case LocalNotification.WAR_REWARD:
            case LocalNotification.MOD_ALERT:
            case LocalNotification.GUILD_ALERT:
            default:
                return OTHER;
        }
    }


    public String getChannelId() {
        return CHANNEL_ID;
    }

    public String getChannelName() {
        return CHANNEL_NAME;
    }

    public String getLongTextDescription() {
        return DESCRIPTION;
    }
    public int getPriority() { return PRIORITY; }
}
