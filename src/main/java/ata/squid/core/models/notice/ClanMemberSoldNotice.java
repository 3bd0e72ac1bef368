/*
 * Notice that a clan member was taken from the player. The title fills the ally-stolen string with
 * clanMemberUsername, the description is the server message, and tapping opens the profile for
 * clanMemberId.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.kaw.R;

public class ClanMemberSoldNotice extends Notice{

    public static class Data extends Model {

        public String message;

        /**
         * This field is optional in the JSON, so getAvatar may return null.
         */
        @JsonModel.Optional
        public PlayerAvatar playerAvatar;

        public int clanMemberId;
        public String clanMemberUsername;
    }

    protected Data data;

    @Override
    public int getIcon() {
        return R.drawable.news_ally_sold;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notice_ally_stolen, data.clanMemberUsername);
    }

    @Override
    public String getDescription() {
        return data.message;
    }

    @Override
    public PlayerAvatar getAvatar() {
        return data.playerAvatar;
    }

    @Override
    public Intent getIntent(Context context) {
        return BaseProfile.viewProfile(data.clanMemberId);
    }
}
