package ata.squid.common.chat;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ata.common.HeterogeneousAdapter;
import ata.core.activity.Injector;
import ata.core.activity.ObserverFragment;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseFragment;
import ata.squid.common.R;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.models.chat.ClubAnnouncementMessage;
import ata.squid.core.models.chat.Message;
import ata.squid.core.stores.PublicChatStore;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * One tab of the public chat: lists the messages of its chat (world, guild or ally) from
 * core.publicChatStore, refreshed whenever the chat poll or a sent message changes the store.
 */
public abstract class PublicChatTabCommonFragment extends BaseFragment {
    protected ListView chatList;
    protected PublicChatCommonAdapter adapter;
    protected ChatObserver chatObserver;
    protected TabUIBehaviour tabUIBehaviour;

    protected PublicChatCommonAdapter createPublicChatAdapter() {
        return new PublicChatCommonAdapter(getActivity(), new int[] {R.layout.chat_public_item},
                new Class[] {ChatCellViewHolder.class}, Lists.<Message>newArrayList());
    }

    protected abstract ChatObserver createChatObserver();

    protected abstract TabUIBehaviour createTabUIBehaviour();

    public TabUIBehaviour getTabUIBehaviour() {
        if (tabUIBehaviour == null) {
            tabUIBehaviour = createTabUIBehaviour();
        }
        return tabUIBehaviour;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        chatList = new ListView(getActivity());
        chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        chatList.setStackFromBottom(true);
        return chatList;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter == null) {
            adapter = createPublicChatAdapter();
            chatObserver = createChatObserver();
        }
        chatList.setAdapter(adapter);
        observe(core.publicChatStore, chatChanged);
        chatChanged.onUpdate(core.publicChatStore, null);
    }

    protected ObserverFragment.Observes<PublicChatStore> chatChanged = new BaseObserves<PublicChatStore>() {
        @Override
        public void onUpdate(PublicChatStore store, Object data) {
            List<Message> messages = chatObserver.getMessages(store);
            adapter.clearContents();
            if (messages != null) {
                adapter.addContents(messages);
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Picks this tab's messages out of the public chat store.
     */
    public abstract class ChatObserver {
        public abstract List<Message> getMessages(PublicChatStore store);
    }

    public class GlobalChatObserver extends ChatObserver {
        @Override
        public List<Message> getMessages(PublicChatStore store) {
            return store.getGlobalChat();
        }
    }

    public class GuildChatObserver extends ChatObserver {
        @Override
        public List<Message> getMessages(PublicChatStore store) {
            return store.getGuildChat(isResumed());
        }
    }

    public class AllyChatObserver extends ChatObserver {
        @Override
        public List<Message> getMessages(PublicChatStore store) {
            return store.getClanChat();
        }
    }

    /**
     * How the tab sends what the player typed.
     */
    public abstract class TabUIBehaviour {
        public abstract void sendMessage(String message, RemoteClient.Callback<Message> callback);

        public boolean isGlobal() {
            return false;
        }
    }

    public class GlobalChatBehaviour extends TabUIBehaviour {
        @Override
        public void sendMessage(String message, RemoteClient.Callback<Message> callback) {
            core.publicChatManager.sendGlobalMessage(message, null, callback);
        }

        @Override
        public boolean isGlobal() {
            return true;
        }
    }

    public class GuildChatBehaviour extends TabUIBehaviour {
        @Override
        public void sendMessage(String message, RemoteClient.Callback<Message> callback) {
            core.publicChatManager.sendGuildChat(message, callback);
        }
    }

    public class AllyChatBehaviour extends TabUIBehaviour {
        @Override
        public void sendMessage(String message, RemoteClient.Callback<Message> callback) {
            core.publicChatManager.sendClanChat(message, callback);
        }
    }

    public static class ViewHolder {
        @Injector.InjectView(R.id.chat_item_username)
        public TextView chatUsername;
        @Injector.InjectView(R.id.chat_item_text)
        public TextView chatText;
    }

    public static class ChatCellViewHolder extends ViewHolder {
    }

    public static class ClubAnnouncementChatCellViewHolder extends ViewHolder {
    }

    public class PublicChatCommonAdapter extends HeterogeneousAdapter<ViewHolder, Message> {
        @SuppressWarnings("unchecked")
        public PublicChatCommonAdapter(Context context, int[] layoutIds, Class[] holderTypes, List<Message> messages) {
            super(context, layoutIds, holderTypes, messages);
        }

        public void addContents(List<Message> messages) {
            contentList.addAll(messages);
        }

        @Override
        protected Class<? extends ViewHolder> getViewType(int position) {
            return getItem(position) instanceof ClubAnnouncementMessage ? ClubAnnouncementChatCellViewHolder.class : ChatCellViewHolder.class;
        }

        public int getDefaultUsernameColor(Message message) {
            return message.userId == core.accountStore.getPlayer().userId ? 0x66CCFF : 0xFFCC33;
        }

        @Override
        protected void bindView(int position, final Message message, View convertView, ViewGroup parent, ViewHolder vh) {
            int color = message.usernameRgb == 0 ? getDefaultUsernameColor(message) : message.usernameRgb;
            vh.chatUsername.setText(message.username + "  " + Utility.formatFuzzyDuration(core.getCurrentServerTime() - message.timestamp));
            vh.chatUsername.setTextColor(Color.rgb((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF));
            vh.chatText.setText(message.text);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewProfileCommonActivity.startProfileActivity(view.getContext(), message.userId);
                }
            });
        }
    }
}
