package ata.squid.common.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.models.chat.ChatChannel;
import ata.squid.core.models.chat.Message;
import ata.squid.core.stores.PublicChatStore;
import ata.squid.kaw.chat.PublicChatTabFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The public chat by chat channel, opened when chat channels are on: one page per channel the
 * player subscribed to; the send button sends to the channel shown.
 */
public class PublicChatChannelCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.chat_text_entry_view)
    protected EditText chatEntry;
    @Injector.InjectView(R.id.view_pager)
    protected ViewPager viewPager;

    protected List<ChatChannel> channels;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.public_chat);
        findViewById(R.id.chat_tab_global_button).setVisibility(View.GONE);
        findViewById(R.id.chat_tab_guild_button).setVisibility(View.GONE);
        findViewById(R.id.chat_tab_clan_button).setVisibility(View.GONE);
        findViewById(R.id.chars_left_cell).setVisibility(View.GONE);
        channels = core.publicChatStore.chatChannelSettings.getSubscribedChatChannels();
        List<Fragment> fragments = new ArrayList<Fragment>();
        for (ChatChannel channel : channels) {
            Bundle args = new Bundle();
            args.putInt("chat_channel_id", channel.chatChannelId);
            Fragment fragment = new ChannelChatTabFragment();
            fragment.setArguments(args);
            fragments.add(fragment);
        }
        final List<Fragment> pages = fragments;
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitle(channels.get(position).name);
            }
        });
        if (!channels.isEmpty()) {
            setTitle(channels.get(0).name);
        }
        core.publicChatManager.checkAllChats();
        findViewById(R.id.chat_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = chatEntry.getText().toString().trim();
                if (text.length() == 0 || channels.isEmpty()) {
                    ActivityUtils.showAlertDialog(PublicChatChannelCommonActivity.this, "Type a message first.");
                    return;
                }
                ((ChannelChatTabFragment) pages.get(viewPager.getCurrentItem())).getTabUIBehaviour().sendMessage(text,
                        new ProgressCallback<Message>(getString(R.string.private_chat_sending)) {
                    @Override
                    protected void onResult(Message message) {
                        chatEntry.setText("");
                    }
                });
            }
        });
    }

    /**
     * The messages of one chat channel (argument chat_channel_id): a global channel's own messages and its region's club announcements, or the guild
     * or the clan chat for the channel of that type.
     */
    public static class ChannelChatTabFragment extends PublicChatTabFragment {
        protected ChatChannel getChatChannel() {
            return core.techTree.getChatChannel(getArguments().getInt("chat_channel_id"));
        }

        @Override
        protected PublicChatCommonAdapter createPublicChatAdapter() {
            return getChatChannel().channelType == ChatChannel.ChatChannelType.CHATCHANNEL_GLOBAL ? new PublicChatAdapter() : super.createPublicChatAdapter();
        }

        @Override
        protected ChatObserver createChatObserver() {
            if (getChatChannel().channelType == ChatChannel.ChatChannelType.CHATCHANNEL_GUILD) {
                return new GuildChatObserver();
            } else if (getChatChannel().channelType == ChatChannel.ChatChannelType.CHATCHANNEL_CLAN) {
                return new AllyChatObserver();
            }
            return new ChatObserver() {
                @Override
                public List<Message> getMessages(PublicChatStore store) {
                    return store.getGlobalChatForChannel(getArguments().getInt("chat_channel_id"));
                }
            };
        }

        @Override
        protected TabUIBehaviour createTabUIBehaviour() {
            if (getChatChannel().channelType == ChatChannel.ChatChannelType.CHATCHANNEL_GUILD) {
                return new GuildChatBehaviour();
            } else if (getChatChannel().channelType == ChatChannel.ChatChannelType.CHATCHANNEL_CLAN) {
                return new AllyChatBehaviour();
            }
            return new GlobalChatBehaviour() {
                @Override
                public void sendMessage(String message, RemoteClient.Callback<Message> callback) {
                    core.publicChatManager.sendGlobalMessage(message, getArguments().getInt("chat_channel_id"), callback);
                }
            };
        }
    }
}
