/*
 * Lists usernames of the player's followers, or of the players they follow when the boolean extra
 * reverse is true. One callback serves both fetches from core.relationshipManager. It fills the
 * adapter in result order, then installs the tap listener, which opens the profile at the same
 * index of the result. Because the listener is set only once data arrives, taps before then do
 * nothing.
 */
package ata.squid.common.social;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.models.social.Relationship;

import com.google.common.collect.ImmutableList;

/**
 * The players who follow the player, or with the extra reverse the players the player follows;
 * tapping one opens their profile.
 */
public class FollowersCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.followers_list)
    protected ListView followersList;

    protected boolean reverse;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.followers);
        // A missing extra defaults to false, which is the followers list.
        reverse = getIntent().getBooleanExtra("reverse", false);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        followersList.setAdapter(adapter);
        // Created before the fetch is chosen so that getFollowed and getFollowers share the same
        // filling and tap handling.
        ProgressCallback<ImmutableList<Relationship>> callback = new ProgressCallback<ImmutableList<Relationship>>(ActivityUtils.tr(R.string._loading)) {
            @Override
            protected void onResult(final ImmutableList<Relationship> result) {
                for (Relationship relationship : result) {
                    adapter.add(relationship.username);
                }
                followersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The index maps straight into result, since the rows were added from it
                        // in order and never change afterwards.
                        ViewProfileCommonActivity.startProfileActivity(FollowersCommonActivity.this, result.get(position).userId);
                    }
                });
            }
        };
        if (reverse) {
            core.relationshipManager.getFollowed(callback);
        } else {
            core.relationshipManager.getFollowers(callback);
        }
    }
}
