package ata.squid.common.chat;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.common.ActivityUtils;
import ata.common.TokenAutoCompleteTextView;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.Config;
import ata.squid.common.R;
import ata.squid.common.widget.ClubAnnouncementCommonDialog;
import ata.squid.core.models.chat.ClubAnnouncementMessage;
import ata.squid.core.models.chat.Message;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;

import java.util.List;

/**
 * The public chat (world, guild and ally tabs). The send button sends to the chat of the tab shown;
 * in club announcement mode (a long press on it where the player may post one) it previews the
 * text as a club announcement first.
 */
public abstract class PublicChatCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.chat_text_entry_view)
    protected TokenAutoCompleteTextView chatEntry;
    @Injector.InjectView(R.id.view_pager)
    protected ViewPager viewPager;

    protected boolean isModerator;
    protected int playerRole;
    protected boolean isParty;
    protected TabPager tabPager;
    private View chatButton;

    protected abstract TabPager getTabFragmentAdapter();

    protected abstract void setupTabButtons();

    protected abstract void updateTabButtons();

    protected void findChatButton() {
    }

    /**
     * A club announcement may go out from the world tab by a member of a guild, when the server
     * allows them.
     */
    protected boolean canSendGuildAd() {
        GuildInfo guild = core.accountStore.getGuildInfo();
        return core.clubAnnouncementEnabled && guild != null && guild.guildId != 0 && viewPager.getCurrentItem() == 0;
    }

    protected void setParty() {
        isParty = true;
    }

    protected void setRegular() {
        isParty = false;
    }

    @Override
    public void onLogin() {
        setContentViewWithActionBarShell(R.layout.public_chat);
        isModerator = core.accountStore.getAccolades().getAchievementLevel(Config.MODERATOR_ACHIEVEMENT_ID) > 0;
        GuildInfo guild = core.accountStore.getGuildInfo();
        playerRole = guild == null ? 0 : guild.role;
        findChatButton();
        chatButton = findViewById(R.id.chat_send_button);
        core.messageManager.getGlobalChatPriceInfo();
        core.publicChatManager.checkAllChats();
    }

    protected void initialize() {
        if (tabPager == null) {
            tabPager = getTabFragmentAdapter();
        }
        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(tabPager);
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (isParty && !canSendGuildAd()) {
                        setRegular();
                    }
                    updateTabButtons();
                }
            });
        }
        setupTabButtons();
        updateTabButtons();
        setRegular();
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChat();
            }
        });
        chatButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isParty) {
                    setRegular();
                } else if (canSendGuildAd()) {
                    setParty();
                }
                return true;
            }
        });
    }

    protected void sendChat() {
        final String text = chatEntry.getText().toString().trim();
        if (text.length() == 0) {
            ActivityUtils.showAlertDialog(this, "Type a message first.");
            return;
        }
        PublicChatTabCommonFragment.TabUIBehaviour behaviour = ((PublicChatTabCommonFragment) tabPager.getItem(viewPager.getCurrentItem())).getTabUIBehaviour();
        if (behaviour.isGlobal() || isParty) {
            int cost = isParty ? core.publicChatStore.clubAnnouncementCost : core.publicChatStore.globalChatCost;
            Inventory inventory = core.accountStore.getInventory();
            PlayerItem speakers = inventory.getSpeakerItem();
            if (speakers == null || speakers.getCount() < cost) {
                ActivityUtils.showAlertDialog(this, "You need " + cost + " speaker" + (cost == 1 ? "" : "s") + " to chat in the world chat.");
                return;
            }
        }
        if (isParty) {
            final ClubAnnouncementCommonDialog[] dialog = new ClubAnnouncementCommonDialog[1];
            dialog[0] = showClubAnnouncementDialog(this, text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog[0].dismiss();
                    core.publicChatManager.sendClubAnnouncementMessage(text, core.accountStore.getGuildInfo().guildId, null,
                            new ProgressCallback<ClubAnnouncementMessage>(getString(R.string.private_chat_sending)) {
                        @Override
                        protected void onResult(ClubAnnouncementMessage message) {
                            chatEntry.setText("");
                            setRegular();
                        }
                    });
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog[0].dismiss();
                }
            });
            return;
        }
        behaviour.sendMessage(text, new ProgressCallback<Message>(getString(R.string.private_chat_sending)) {
            @Override
            protected void onResult(Message message) {
                chatEntry.setText("");
            }
        });
    }

    public ClubAnnouncementCommonDialog showClubAnnouncementDialog(Activity activity, CharSequence message, View.OnClickListener userOnClick, View.OnClickListener cancelOnClick) {
        ClubAnnouncementCommonDialog dialog = new ClubAnnouncementCommonDialog(activity);
        showClubAnnouncementDialog(dialog, activity, message, userOnClick, cancelOnClick);
        return dialog;
    }

    protected void showClubAnnouncementDialog(ClubAnnouncementCommonDialog dialog, Activity activity, CharSequence message, View.OnClickListener userOnClick, View.OnClickListener cancelOnClick) {
        dialog.setMessage(message);
        dialog.show();
        dialog.setOkButtonAction(userOnClick);
        dialog.setCancelButtonAction(cancelOnClick);
    }

    /**
     * The tabs, in the order of the tab buttons.
     */
    public class TabPager extends FragmentPagerAdapter {
        private final List<Fragment> fragments;

        public TabPager(List<Fragment> fragments) {
            super(getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
