package ata.squid.kaw.chat;

import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.postAs;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import ata.common.ActivityUtils;
import ata.squid.common.chat.PublicChatCommonActivity;
import ata.squid.core.application.SquidApplication;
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
        assertEquals("", entry.getText().toString());
        // One speaker of the five is used by the world chat
        assertEquals(4, SquidApplication.sharedApplication.accountStore.getInventory().getSpeakerItem().getCount());
    }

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

    private String shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return StandInSession.shown(activity.findViewById(R.id.view_pager));
    }
}
