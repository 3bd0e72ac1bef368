/*
 * Adds a banner to the common followers screen, chosen after login from the inherited reverse
 * flag: the "players you are following" title when it is set, otherwise "players who follow you".
 */
package ata.squid.kaw.social;

import android.widget.ImageView;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.social.FollowersCommonActivity;
import ata.squid.kaw.R;

public class FollowersActivity extends FollowersCommonActivity {
    @Injector.InjectView(R.id.followers_banner)
    ImageView followersBanner;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        followersBanner.setImageResource(reverse ? R.drawable.title_players_you_are_following
                                                 : R.drawable.title_players_who_follow_you);
    }
}
