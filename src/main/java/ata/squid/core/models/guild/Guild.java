/*
 * Holds a guild's settings and optional war, mission, achievement and item data as fields filled
 * from JSON keys, where fields marked Optional may be absent. It also turns coded settings into
 * display text. Join policy and auto-kick codes map to labels through static switch methods, and
 * the instance methods pass in the guild's own field. Showcase items are derived from guildItems
 * on first access and then kept.
 */
package ata.squid.core.models.guild;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.util.Utility;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.player.PlayerAchievement;
import ata.squid.core.models.player.PlayerItem;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Guild extends Model {
        
    public String name;
    public String description;
    public int id; 
    /**
     * Filled from the JSON key required_stats rather than a key matching the field name. Zero
     * means there is no stat requirement, as minCombinedStatsText shows.
     */
    @JsonModel.JsonKey("required_stats")
    public long minCombinedStats;
    public int joinPolicy;
    public int ownerId;
    public boolean allowJoin;
    public int permanentLimit;
    public int maxPermanentLimit;

    @JsonModel.Optional
    public GuildWarRequest warRequest;

    @JsonModel.Optional
    public GuildWar war;

    @JsonModel.Optional
    public GroupMissionInstance instance;

    @JsonModel.Optional
    public ImmutableList<PlayerAchievement> guildAchievements;

    @JsonModel.Optional
    public ImmutableList<PlayerItem> guildAvatars;

    @JsonModel.Optional
    public ImmutableList<PlayerItem> guildItems;

    @JsonModel.Optional
    public ImmutableList<PlayerItem> guildEventItems;

    @JsonModel.Optional
    public Map<Integer, Integer> guildAvatarTimestamps;

    @JsonModel.Optional
    public int groupAvatarId;

    @JsonModel.Optional
    public int avatarType;

    /**
     * Private so that callers read it through getGuildShowcaseItems. It may arrive from JSON, or
     * stay null until that getter computes it.
     */
    @JsonModel.Optional
    private List<PlayerItem> guildShowcaseItems;

    // Lazily filtered from guildItems and cached
    public List<PlayerItem> getGuildShowcaseItems() {
        // The filter drops any item whose id equals GuildShowcaseItem.PLAYER_ITEM_ID; every other
        // item from guildItems is kept in its original order.
        if (guildShowcaseItems == null) {
            // Built from guildItems, or empty when the guild has none. The result is cached, so
            // later changes to guildItems are not seen once the list exists; a showcase list
            // already parsed from JSON is returned unchanged.
            guildShowcaseItems = Stream.ofNullable(guildItems).filter(item -> item.id != GuildShowcaseItem.PLAYER_ITEM_ID).collect(Collectors.toList());
        }
        return guildShowcaseItems;
    }

    public static final List<Integer> DEFAULT_GUILD_AVATAR_LIST = Arrays.asList(23674, 23675, 23676);
    public static final int AUTO_KICK_NEVER = 0;
    /**
     * The auto-kick durations are in seconds at 86400 per day, so ONE_MONTH is 86400*30 =
     * 2,592,000, which is 30 days rather than a calendar month.
     */
    public static final int AUTO_KICK_ONE_MONTH = 86400*30;
    public static final int AUTO_KICK_TWO_WEEKS = 86400*14;
    public static final int AUTO_KICK_SEVEN_DAYS = 86400*7;
    public static final int AUTO_KICK_THREE_DAYS = 86400*3;
    /**
     * Expected to hold one of the AUTO_KICK_* second counts. Any other value still parses, but
     * autoKickText renders it as an empty string.
     */
    public int autoKickTime;
    @JsonModel.Optional
    public int warRating;
    @JsonModel.Optional
    public int warRanking;

    /**
     * These are the codes stored in joinPolicy. joinPolicyText maps each of them to a label.
     */
    public static final int JOIN_POLICY_CLOSED = 0;
    public static final int JOIN_POLICY_ON_REQUEST = 1;
    public static final int JOIN_POLICY_INVITE_ONLY = 2;
    public static final int JOIN_POLICY_AUTO_JOIN = 3;
    
    @JsonModel.Optional
    public ImmutableMap<Integer, Integer> roleLimit;

    @JsonModel.Optional
    public ImmutableMap<Integer, Integer> maxRoleLimit;
    
    /**
     * Only exactly zero gets the "No Minimum" label. Any other value, negatives included, is
     * passed to Utility.formatDecimal with its flag set to true.
     */
    public static String minCombinedStatsText(long minStats) {
        if(minStats == 0)
            return "No Minimum";
        else
            return Utility.formatDecimal(minStats, true);
    }

    public String autoKickText() {
        return autoKickText(autoKickTime); 
    }

    /**
     * Matches exact second counts only. For example, 604800 (86400*7) yields "7 days of
     * inactivity", while 86400 (one day) falls to the default branch and returns an empty string.
     */
    public static String autoKickText(int autoKickTime) {
        switch (autoKickTime) {
            case AUTO_KICK_NEVER:
                return "Never auto kick";
            case AUTO_KICK_THREE_DAYS:
                return "3 days of inactivity";
            case AUTO_KICK_SEVEN_DAYS:
                return "7 days of inactivity";
            case AUTO_KICK_ONE_MONTH:
                return "30 days of inactivity";
            case AUTO_KICK_TWO_WEEKS:
                return "14 days of inactivity";
            default:
                return "";
        }
    }
    
    public String joinPolicyText() {
        return joinPolicyText(joinPolicy); 
    }

    /**
     * Codes outside 0 to 3, such as 4, return an empty string instead of throwing.
     */
    public static String joinPolicyText(int policy) {
        switch (policy) {
            case JOIN_POLICY_CLOSED:
                return "Closed";
            case JOIN_POLICY_ON_REQUEST:
                return "Open On Request";
            case JOIN_POLICY_INVITE_ONLY:
                return "Invite Only";
            case JOIN_POLICY_AUTO_JOIN:
                return "Auto Join";
            default:
                return "";
        }
    }
    
    public String minCombinedStatsText() {
        return minCombinedStatsText(minCombinedStats);
    }
    
}
