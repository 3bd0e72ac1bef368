/*
 * Notice that a player accepted a gift. The title names that player, the description is the server
 * message, and tapping opens their profile by userId.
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

public class GiftAcceptNotice extends Notice {
    
    public static class Data extends Model {

        public String username;
        public int userId;
        public String message;

        /**
         * This field is optional in the JSON, so getAvatar may return null.
         */
        @JsonModel.Optional
        public PlayerAvatar playerAvatar;
    }
    
    protected Data data;
    
    @Override
    public int getIcon() {
        return R.drawable.news_gift_accept;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notice_gift_accept, data.username);
    }

    @Override
    public String getDescription() {
        return data.message;
    }

    @Override
    public Intent getIntent(Context context) {
        return BaseProfile.viewProfile(data.userId);
    }
    @Override
    public PlayerAvatar getAvatar() {
        return data.playerAvatar;
    }
}
