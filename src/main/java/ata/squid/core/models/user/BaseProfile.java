/*
 * Holds the profile fields that are common to every kind of user profile and is loaded remotely
 * through RemoteSharedModel. It covers value, fight and mission counts, and optional owner, clan
 * bonus, guild info and text fields, where the optional references start as null and the optional
 * texts start as empty strings. Static helpers build the intents that open a profile screen.
 */
package ata.squid.core.models.user;

import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.RemoteSharedModel;
import ata.squid.common.profile.ViewOwnProfileCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Player;

public abstract class BaseProfile extends RemoteSharedModel {
    public long value;
    public int fightsWon;
    public int fightsLost;
    public int missionsCompleted;

    @JsonModel.Optional
    public Player owner = null;

    @JsonModel.Optional
    public Ally.Bonus clanBonus = null;
    @JsonModel.Optional
    public GuildUserInfo guildUserInfo = null;
    @JsonModel.Optional
    public String bio = "";
    @JsonModel.Optional
    public String location = "";
    @JsonModel.Optional
    public String statusMessage = "";

    public static class GuildUserInfo extends Model {
        public int guildId;
        public int guildAvatarId;
        public String guildName;
        public int role;
        @JsonModel.Optional
        public String title = null;
    }

    /**
     * Compares the id with the signed-in player from the account store: the own id opens the
     * own-profile activity with no extra, and any other id opens the general profile activity with
     * user_id set.
     */
    public static Intent viewProfile(int userId) {
        Intent intent;
        if (userId == SquidApplication.sharedApplication.accountStore.getPlayer().userId) {
            intent = ActivityUtils.appIntent(ViewOwnProfileCommonActivity.class);
        } else {
            intent = ActivityUtils.appIntent(ViewProfileCommonActivity.class);
            intent.putExtra("user_id", userId);
        }
        return intent;
    }

    /**
     * Unlike viewProfile, this always opens the general profile activity, even for the signed-in
     * user's own id.
     */
    public static Intent viewRemoteProfile(int userId) {
        Intent intent = ActivityUtils.appIntent(ViewProfileCommonActivity.class);
        intent.putExtra("user_id", userId);
        return intent;
    }
}
