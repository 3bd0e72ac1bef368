/*
 * Extends Player with the data shown for a fight opponent: difficulty, an optional guild name,
 * recent gifts and event or war fields. Both of its helpers derive a state from eventType by
 * comparing warStateStart with a time that the caller passes in, so that time must be in the same
 * unit as warStateStart.
 */
package ata.squid.core.models.user;

import ata.core.meta.JsonModel;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.social.RecentGift;

import com.google.common.collect.ImmutableList;

public final class FightPlayer extends Player {
    public int difficulty;

    @JsonModel.Optional
    public String guildName;

    @JsonModel.Optional
    public ImmutableList<RecentGift> recentGifts;

    @JsonModel.Optional
    public int eventType;
    @JsonModel.Optional
    public int warState;
    @JsonModel.Optional
    public long warStateStart;
    @JsonModel.Optional
    public int warId;

    @JsonModel.Optional
    public long eventStateStart;

    @JsonModel.Optional
    public int eventId;

    public int getEventType() {
        return eventType;
    }

    /**
     * Only eventType 2 has instance states: for example, now 100 against warStateStart 150 gives
     * 1, and now 150 or later gives 2; every other type gives 0.
     */
    public int getInstanceState(long now) {
        switch (eventType) {
            case 2:
                return (now >= warStateStart) ? 2 : 1;
            default:
                return 0;
        }
    }

    /**
     * Only event types 1, 4, 5 and 6 yield anything but PEACE; warState 1 yields CHALLENGE
     * whatever the time, otherwise it is INCOMING before warStateStart and WAR from then on.
     */
    public GuildProfile.GuildWarState.WarState getWarState(long now) {
        // not applicable
        if (eventType != 1
                && eventType != 6
                && eventType != 5
                && eventType != 4) {
            return GuildProfile.GuildWarState.WarState.PEACE;
        }

        if (warState == 1) {
            return GuildProfile.GuildWarState.WarState.CHALLENGE;
        }
        // incoming war state
        if (now < warStateStart) {
            return GuildProfile.GuildWarState.WarState.INCOMING;
        }
        return GuildProfile.GuildWarState.WarState.WAR;
    }
}
