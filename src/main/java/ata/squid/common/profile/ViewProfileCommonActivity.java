package ata.squid.common.profile;

import android.content.Context;
import android.content.Intent;

import ata.squid.common.BaseIABActivity;
import ata.squid.core.models.user.BaseProfile;

/**
 * Another player's profile, opened with the user_id extra. Its content comes with the profiles
 * area.
 */
public abstract class ViewProfileCommonActivity extends BaseIABActivity {

    /**
     * The profile screen of the user: the own profile for the logged-in user, else this screen.
     */
    public static Intent viewProfile(Context ctx, int userId) {
        return BaseProfile.viewProfile(userId);
    }

    public static void startProfileActivity(Context ctx, int userId) {
        ctx.startActivity(viewProfile(ctx, userId));
    }
}
