/*
 * Holds the signed-in user's own profile. On top of BaseProfile it adds won and lost counts split
 * into offensive and defensive scouts, steals, assassinations and fights, along with partner
 * details, follower and friend lists and counts, guild items, clan members and individual war
 * data. It is fetched from game/user/get_own_profile/, and it returns null where other profiles
 * name an id parameter.
 */
package ata.squid.core.models.user;

import ata.core.meta.JsonModel;
import ata.squid.core.models.guild.GuildWarRound;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.social.RecentGift;

import com.google.common.collect.ImmutableList;

public final class OwnProfile extends BaseProfile {
    public int scoutsWonDefensive;
    public int scoutsLostDefensive;
    public int stealsWonDefensive;
    public int stealsLostDefensive;
    public int scoutsWonOffensive;
    public int scoutsLostOffensive;
    public int stealsWonOffensive;
    public int stealsLostOffensive;
    public int assassinatesWonDefensive;
    public int assassinatesLostDefensive;
    public int fightsWonDefensive;
    public int fightsLostDefensive;
    public int assassinatesWonOffensive;
    public int assassinatesLostOffensive;
    public int fightsWonOffensive;
    public int fightsLostOffensive;

    /**
     * These partner fields are boxed Integer, unlike the int partner fields in Profile, so they
     * can hold null.
     */
    @JsonModel.Optional
    public Integer partnerAvatarId;
    @JsonModel.Optional
    public Integer partnerAvatarType;
    @JsonModel.Optional
    public String partnerUsername;

    @JsonModel.Optional
    public int followerCount;
    @JsonModel.Optional
    public int friendCount;

    @JsonModel.Optional
    public ImmutableList<RecentGift> recentGifts;

    @JsonModel.Optional
    public ImmutableList<GuildWarRound> individualWarRounds;

    @JsonModel.Optional
    public int individualWarRating;

    public int partnerId;

    public ImmutableList<Player> friends;
    public ImmutableList<Player> followers;
    public ImmutableList<PlayerItem> guildItems;

    public ImmutableList<Player> clanMembers;

    @Override
    protected String getRemotePath() {
        return "game/user/get_own_profile/";
    }

    @Override
    protected String getRemoteIdParameter() {
        // No id parameter is given, so the request names no user of its own.
        return null;
    }
}
