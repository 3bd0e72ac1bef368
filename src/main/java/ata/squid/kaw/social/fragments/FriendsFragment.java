/*
 * Friends tab: a plain ListView whose rows are usernames, filled from the relationship manager
 * each time the tab appears. The friends list and the adapter rows are kept in the same order, so
 * a row's position indexes friends directly; a tap opens that friend's profile by userId.
 */
package ata.squid.kaw.social.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.social.fragments.BaseSocialFragment;
import ata.squid.core.models.social.Relationship;

import com.google.common.collect.ImmutableList;

/**
 * The friends tab of the social screen: players who follow the player back; tapping one opens
 * their profile.
 */
public class FriendsFragment extends BaseSocialFragment {
    protected ListView friendsList;
    protected ArrayAdapter<String> adapter;
    /**
     * Null until the first getFriends result; replaced whole on each reload and read by position
     * on click.
     */
    protected ImmutableList<Relationship> friends;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        friendsList = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        friendsList.setAdapter(adapter);
        friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Relies on row order matching friends: row n is friends.get(n).
                ViewProfileCommonActivity.startProfileActivity(getActivity(), friends.get(position).userId);
            }
        });
        return friendsList;
    }

    @Override
    public void onTabAppear() {
        core.relationshipManager.getFriends(new UICallback<ImmutableList<Relationship>>(getBaseActivity()) {
            @Override
            protected void onResult(ImmutableList<Relationship> result) {
                // The list is stored before the rows are rebuilt so positions and users stay
                // aligned after every reload.
                friends = result;
                // Clearing first keeps a repeated tab appearance from appending duplicate rows.
                adapter.clear();
                for (Relationship friend : result) {
                    adapter.add(friend.username);
                }
            }
        });
    }
}
