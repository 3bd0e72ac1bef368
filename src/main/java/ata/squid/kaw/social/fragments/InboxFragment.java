/*
 * Inbox tab: one row per conversation preview from the shared InboxList model, which is fetched on
 * each tab appearance, observed and reloaded from the server. Rows are rebuilt whenever the model
 * updates; a tap opens a group chat for group previews or a private chat with the other user for
 * the rest.
 */
package ata.squid.kaw.social.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.squid.common.social.GroupChatCommonActivity;
import ata.squid.common.social.fragments.BaseSocialFragment;
import ata.squid.core.managers.PrivateChatManager;
import ata.squid.core.models.social.InboxList;
import ata.squid.core.models.social.InboxPreview;

import java.util.ArrayList;

/**
 * The inbox tab of the social screen: the last message of each private or group conversation; tapping
 * one opens the private chat with that player or the group's chat.
 */
public class InboxFragment extends BaseSocialFragment {
    protected ListView inboxList;
    protected ArrayAdapter<String> adapter;
    /**
     * Shared model obtained in onTabAppear; stays as before if that lookup fails.
     */
    protected InboxList inbox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inboxList = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        inboxList.setAdapter(adapter);
        inboxList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InboxPreview preview = inbox.previews.get(position);
                // isGroupChat is a Boolean that may be null; comparing against TRUE treats null as
                // a private chat.
                if (Boolean.TRUE.equals(preview.isGroupChat)) {
                    // A group chat is opened with an empty list of user ids and a null last
                    // argument, keyed by the preview's group id and name.
                    startActivity(GroupChatCommonActivity.chat(new ArrayList<Integer>(), preview.preview.groupId, preview.groupName, null));
                    return;
                }
                // otherUserId is given the player's own id so it can return the other party in the
                // conversation.
                startActivity(PrivateChatManager.chat(getActivity(), preview.otherUserId(core.accountStore.getPlayer().userId), preview.username));
            }
        });
        return inboxList;
    }

    @Override
    public void onTabAppear() {
        try {
            inbox = SharedModel.get(InboxList.class, InboxList.COMMON_ID);
        } catch (ModelException e) {
            // A failed lookup leaves the tab as it was, with no observer added and no load
            // started.
            return;
        }
        // The observer is registered before the load is started, so an update caused by that load
        // cannot be missed.
        observe(inbox, inboxChanged);
        inbox.loadFromServer();
    }

    protected BaseObserves<InboxList> inboxChanged = new BaseObserves<InboxList>() {
        @Override
        public void onUpdate(InboxList list, Object data) {
            adapter.clear();
            for (InboxPreview preview : list.previews) {
                // Row example: a group named Raiders with 2 unread messages shows "Raiders (2): "
                // plus the last message; with 0 unread the count is omitted. Rows are built from
                // list.previews while clicks index inbox.previews, so both must be the same model
                // for positions to match.
                adapter.add((Boolean.TRUE.equals(preview.isGroupChat) ? preview.groupName : preview.username) + (preview.unreadMessagesCount > 0 ? " (" + preview.unreadMessagesCount + ")" : "") + ": " + preview.preview.message);
            }
        }
    };
}
