package ata.squid.kaw.chat;

import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.postAs;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import ata.common.ActivityUtils;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.chat.PublicChatChannelCommonActivity;
import ata.squid.common.chat.PublicChatCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.HomeActivity;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.PushSocket;

/**
 * The public chat opened as the mini-chat bar opens it: the chat poll brings the world chat, a sent
 * message shows in the list, another player's message comes through the websocket (or the poll without it),
 * and the checks before sending give their messages.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicChatActivityTest {
    @Rule
    public final TestRule session = StandInSession.loggedIn();
    private PublicChatActivity activity;

    /**
     * Waiting for the welcome line means the first chat poll has answered and its list is drawn,
     * so each test starts from a filled world chat.
     */
    @Before
    public void openChat() throws Exception {
        activity = open(PublicChatActivity.class, ActivityUtils.appIntent(PublicChatCommonActivity.class));
        waitFor(() -> activity.findViewById(R.id.view_pager) != null && shown().contains("Welcome to the realm!"));
    }

    @Test
    public void sentMessageShowsInTheWorldChat() {
        TextView entry = activity.findViewById(R.id.chat_text_entry_view);
        entry.setText("Hail, fellow lords");
        activity.findViewById(R.id.chat_send_button).performClick();
        waitFor(() -> shown().contains("Hail, fellow lords"));
        // An accepted send also clears the entry field, checked here as an empty string.
        assertEquals("", entry.getText().toString());
        // One speaker of the five is used by the world chat
        assertEquals(4, SquidApplication.sharedApplication.accountStore.getInventory().getSpeakerItem().getCount());
    }

    /**
     * After the one global_chat subscription, a message posted as at-2 must arrive. After shut(),
     * the manager goes inactive, and the next message still shows, so the polls have taken over
     * again.
     */
    @Test
    public void anotherPlayersMessageComesThroughTheSocketAndWithoutItThroughThePoll() throws Exception {
        // the screen's bind of PollingService started the polls and the websocket, which subscribes once up and pauses them
        waitFor(() -> PushSocket.subscribed(1, "global_chat"));
        postAs("at-2", "game/message/send_global_message", "message", "Well met, Aldric");
        waitFor(() -> shown().contains("Well met, Aldric"));

        PushSocket.shut();
        waitFor(() -> !SquidApplication.sharedApplication.subscriptionManager.isActive());
        postAs("at-2", "game/message/send_global_message", "message", "Is the socket down?");
        waitFor(() -> shown().contains("Is the socket down?"));
    }

    /**
     * Each refusal shows as a dialog. First comes an empty entry, then a world-chat price of 9
     * speakers set straight on the store, which the inventory can't cover. The same text is then
     * accepted on the guild page.
     */
    @Test
    public void emptyMessageAndMissingSpeakersAreRefused() {
        activity.findViewById(R.id.chat_send_button).performClick();
        assertTrue(dialogTexts().contains("Type a message first."));

        SquidApplication.sharedApplication.publicChatStore.globalChatCost = 9;
        ((TextView) activity.findViewById(R.id.chat_text_entry_view)).setText("Hello");
        activity.findViewById(R.id.chat_send_button).performClick();
        assertTrue(dialogTexts().contains("You need 9 speakers to chat in the world chat."));

        // The guild tab sends to the guild chat, which costs no speakers
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        activity.findViewById(R.id.chat_send_button).performClick();
        waitFor(() -> shown().contains("Hello"));
    }

    /**
     * Starts from the Chat button on the home screen, whose started intent opens the channel
     * activity. Page 1 is the guild chat, subscribed as guild_chat#1. A guild message arrives by
     * socket, then by poll after shut(), and the player's own message shows on the guild page.
     */
    @Test
    public void guildPageOfTheChatButtonReadsAndSendsTheGuildChat() throws Exception {
        HomeActivity home = open(HomeActivity.class, ActivityUtils.appIntent(HomeCommonActivity.class));
        assertTrue(StandInSession.click(home.getWindow().getDecorView(), "Chat"));
        // chat channels are on: the pages are the channels Global, Guild and Allies
        PublicChatChannelCommonActivity chat = open(PublicChatChannelCommonActivity.class, shadowOf(home).getNextStartedActivity());
        ViewPager pages = chat.findViewById(R.id.view_pager);
        pages.setCurrentItem(1, false);
        waitFor(() -> PushSocket.subscribed(1, "guild_chat#1"));
        postAs("at-2", "game/message/send_guild_chat", "message", "Shields up, wolves");
        waitFor(() -> StandInSession.shown(pages).contains("Shields up, wolves"));

        PushSocket.shut();
        waitFor(() -> !SquidApplication.sharedApplication.subscriptionManager.isActive());
        postAs("at-2", "game/message/send_guild_chat", "message", "Hold the wall");
        waitFor(() -> StandInSession.shown(pages).contains("Hold the wall"));

        ((TextView) chat.findViewById(R.id.chat_text_entry_view)).setText("Rally at the east gate");
        chat.findViewById(R.id.chat_send_button).performClick();
        waitFor(() -> StandInSession.shown(pages).contains("Rally at the east gate"));
        // the guild chat has it, the world chat (this class's screen) not
        assertFalse(shown().contains("Rally at the east gate"));
    }

    /**
     * Page 2 holds the allies chat. at-2 and at-3 both post to the clan chat, but only at-3's line
     * may show, and the player's own message is sent to and shown in the same chat.
     */
    @Test
    public void alliesPageSendsAndShowsTheClanChatThatTheSocketAnnouncesToTheClanAlone() throws Exception {
        PublicChatChannelCommonActivity chat = open(PublicChatChannelCommonActivity.class, ActivityUtils.appIntent(PublicChatChannelCommonActivity.class));
        ViewPager pages = chat.findViewById(R.id.view_pager);
        pages.setCurrentItem(2, false);
        // the socket asks the client to poll the allies chat
        waitFor(() -> PushSocket.subscribed(1, "clan_chat"));
        // Brienne is not in Aldric's clan (he hired Cedric): her allies chat is her clan's alone
        postAs("at-2", "game/message/send_clan_chat", "message", "Only for my clan");
        postAs("at-3", "game/message/send_clan_chat", "message", "Allies, hold the pass");
        waitFor(() -> StandInSession.shown(pages).contains("Allies, hold the pass"));
        assertFalse(StandInSession.shown(pages).contains("Only for my clan"));

        ((TextView) chat.findViewById(R.id.chat_text_entry_view)).setText("Riders are coming");
        chat.findViewById(R.id.chat_send_button).performClick();
        waitFor(() -> StandInSession.shown(pages).contains("Riders are coming"));
    }

    @Test
    public void anotherGuildsAnnouncementComesThroughTheSocket() throws Exception {
        waitFor(() -> PushSocket.subscribed(1, "group_announcement_chat"));
        postAs("at-3", "game/message/send_group_announcement_message", "message", "Red Hawks recruit archers");
        waitFor(() -> shown().contains("Red Hawks recruit archers"));
    }

    /**
     * In the channel activity, the view of fragment 0 is the global ListView. Clicking the
     * announcement's row starts a screen with guild_id 2, the guild that posted it.
     */
    @Test
    public void globalPageOfTheChatButtonShowsAnotherGuildsAnnouncementThatOpensTheGuild() throws Exception {
        PublicChatChannelCommonActivity chat = open(PublicChatChannelCommonActivity.class, ActivityUtils.appIntent(PublicChatChannelCommonActivity.class));
        waitFor(() -> PushSocket.subscribed(1, "group_announcement_chat"));
        postAs("at-3", "game/message/send_group_announcement_message", "message", "Hawks hire scouts");
        ListView global = (ListView) chat.getSupportFragmentManager().getFragments().get(0).getView();
        waitFor(() -> StandInSession.shown(global).contains("Hawks hire scouts"));
        StandInSession.row(global, "Hawks hire scouts").performClick();
        assertEquals(2, shadowOf(chat).getNextStartedActivity().getIntExtra("guild_id", 0));
    }

    /**
     * Idles the main looper first, so posted list updates are drawn before the pager's texts are
     * read.
     */
    private String shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return StandInSession.shown(activity.findViewById(R.id.view_pager));
    }
}
