/*
 * Represents a guild member as a Player with a role code, a title, activity flags and recent
 * gifts. It also carries nested tables of role and power codes. GuildMemberRole's static is/can
 * checks decide rights from a bare int role by numeric comparison, with lower PIMD codes holding
 * more rights. Equality depends on userId and guildId, while hashCode uses userId alone.
 */
package ata.squid.core.models.guild;

import ata.core.meta.JsonModel;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.social.RecentGift;

import com.google.common.collect.ImmutableList;

public class GuildMember extends Player {

    public static class GuildMemberRole {
        /**
         * Several generic and KAW_ codes coincide. NONE_VALUE and KAW_OUTSIDER are both 0, OWNER
         * is 1, MEMBER is 3 and PENDING is 4, but OUTSIDER is 5. isGuildMember therefore treats 0,
         * 4 and 5 as non-members.
         */
        public static final int NONE_VALUE = 0;
        public static final int ADMIN = 2;
        public static final int KAW_OUTSIDER = 0;
        public static final int KAW_MEMBER = 3;
        public static final int KAW_OWNER = 1;
        public static final int KAW_PENDING = 4;
        public static final int MEMBER = 3;
        public static final int OUTSIDER = 5;
        public static final int OWNER = 1;
        public static final int PENDING = 4;

        /**
         * The KAW_ and PIMD_ titled roles share the codes 110 to 170, so a role value alone does
         * not say which set it belongs to. The can* checks use the PIMD_ names as thresholds.
         */
        public static final int KAW_WAR_CHIEF = 110;
        public static final int KAW_COMMANDER = 120;
        public static final int KAW_ARMSMASTER = 130;
        public static final int KAW_CAPTAIN = 140;
        public static final int KAW_KNIGHT = 150;
        public static final int KAW_RECRUITER = 160;
        public static final int KAW_DISCIPLINER = 170;

        public static final int PIMD_VICE_PRESIDENT = 110;
        public static final int PIMD_EXECUTIVE = 120;
        public static final int PIMD_BOUNCEFORCER = 130;
        public static final int PIMD_PARTY_JOCKY = 140;
        public static final int PIMD_CLUB_REP = 150;
        public static final int PIMD_FULL_MEMBER = 160;
        public static final int PIMD_GUEST = 170;

        public final int role;

        GuildMemberRole(int role) {
            this.role = role;
        }

        public static boolean isGuildOwner(int role) {
            return role == OWNER;
        }

        public static boolean isGuildAdmin(int role) {
            return role == OWNER || role == ADMIN;
        }

        public static boolean isGuildApplicant(int role) {
            return role == PENDING;
        }

        public static boolean isGuildMember(int role) {
            // Every other code passes, including 1, 2, 3 and 110 to 170, and also unlisted values
            // such as 6.
            return role != PENDING && role != OUTSIDER && role != NONE_VALUE;
        }

        public static boolean isPIMDAdmin(int role) {
            return isGuildAdmin(role) || role == PIMD_VICE_PRESIDENT;
        }

        /**
         * Each can* check first rejects non-members, then excludes plain members (3) even though 3
         * is numerically below every threshold. Owner (1) and admin (2) pass each of them.
         */
        public static boolean canChangeRole(int role) {
            if (!isGuildMember(role)) {
                return false;
            }
            // Allows 1, 2, 110, 120 and 130. For example, 140 returns false.
            return role <= PIMD_BOUNCEFORCER && role != MEMBER;
        }

        public static boolean canDropMember(int role) {
            if (!isGuildMember(role)) {
                return false;
            }
            // Allows 1, 2, 110 and 170 (guest), so 120 returns false even though it ranks above
            // guest.
            return (role <= PIMD_VICE_PRESIDENT || role == PIMD_GUEST) && role != MEMBER;
        }

        public static boolean canEditGuildInfo(int role) {
            if (!isGuildMember(role)) {
                return false;
            }
            // Allows 1, 2 and 110 through 150. For example, 160 returns false.
            return role <= PIMD_CLUB_REP && role != MEMBER;
        }

        public static boolean canMuteMember(int role) {
            if (!isGuildMember(role)) {
                return false;
            }
            // Allows 1, 2, 110 to 140 and 170, so 150 and 160 are refused.
            return (role <= PIMD_PARTY_JOCKY || role == PIMD_GUEST) && role != MEMBER;
        }

        public static boolean canRecruit(int role) {
            if (!isGuildMember(role)) {
                return false;
            }
            // Allows 1, 2 and 110 to 130, plus 160 and 170. Codes 140 and 150 are refused.
            return (role <= PIMD_BOUNCEFORCER && role != MEMBER) || PIMD_FULL_MEMBER == role || PIMD_GUEST == role;
        }

        public static boolean canRunGroupMission(int role) {
            if (!isGuildMember(role)) {
                return false;
            }
            // Allows the same codes as canEditGuildInfo: 1, 2 and 110 through 150.
            return  PIMD_CLUB_REP >= role && role != MEMBER;
        }

        public static boolean canRunWar(int role) {
            if (!isGuildMember(role)) {
                return false;
            }
            // Allows only 1, 2, 110 and 120 among the defined codes.
            return role <= PIMD_EXECUTIVE && role != MEMBER;
        }
    }

    public static class GuildMemberRolePower {
        public static int PIMD_EDIT_CLUB_NAME = 1;
        public static int PIMD_KICK_MEMBER = 2;
        public static int PIMD_INITIATE_WAR = 3;
        public static int PIMD_ROLES_AND_TITLES = 4;
        public static int PIMD_APPLICATIONS = 5;
        public static int PIMD_JOIN_REQUESTS = 6;
        public static int PIMD_MUTING = 7;
        public static int PIMD_PARTIES = 8;
        public static int PIMD_NOTICE_INFO = 9;
        public static int PIMD_CHANGE_CLUB_AVATAR = 10;
        public static int PIMD_AUTO_KICK = 11;
        public static int PIMD_DISBAND = 0;
    }

    /**
     * Lists the PIMD role codes in ascending order, from owner (1) to guest (170).
     */
    public static final int[] PIMD_ROLES = new int[] {
            GuildMemberRole.OWNER,
            GuildMemberRole.PIMD_VICE_PRESIDENT,
            GuildMemberRole.PIMD_EXECUTIVE,
            GuildMemberRole.PIMD_BOUNCEFORCER,
            GuildMemberRole.PIMD_PARTY_JOCKY,
            GuildMemberRole.PIMD_CLUB_REP,
            GuildMemberRole.PIMD_FULL_MEMBER,
            GuildMemberRole.PIMD_GUEST
    };

    public int role;
    
    @JsonModel.Optional
    public String title;
    
    @JsonModel.Optional
    public boolean active;

    @JsonModel.Optional
    public boolean onlineStatus;
    
    @JsonModel.Optional
    public long lastLogin;

    @JsonModel.Optional
    public int eventState;

    @JsonModel.Optional
    public int eventType;

    @JsonModel.Optional
    public boolean permanent;

    @JsonModel.Optional
    public ImmutableList<RecentGift> recentGifts;
    
    @JsonModel.Optional
    public String statusMessage;

    @JsonModel.Optional
    public boolean silence;

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (!(o instanceof GuildMember)) 
            return false;
        GuildMember m = (GuildMember) o;
        // Two records for the same user in different guilds compare unequal.
        return  this.userId == m.userId && this.guildId == m.guildId;
    }
    
    @Override
    public int hashCode() {
        // Equal members always share a userId, so hashing on it alone stays consistent with
        // equals. The same user's records from several guilds land in one bucket but still compare
        // unequal.
        return userId;
    }

}
