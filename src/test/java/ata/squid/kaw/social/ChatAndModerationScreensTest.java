/*
 * Robolectric tests, each starting from the logged-in session that the rule provides, that open
 * chat, profile and social screens by their common intents. They act through clicks, typed text
 * and dialog buttons, then wait with waitFor until the shown text, a dialog, a toast or a socket
 * subscription reflects the result. Two tests reach past the UI: one takes the subscription socket
 * down and sends a request, and one logs in a second player and connects a raw WebSocket client as
 * the first player to push a typing status into the private chat.
 */
package ata.squid.kaw.social;

import static ata.squid.kaw.StandInSession.clickDialogButton;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.shown;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.chat.PublicChatChannelCommonActivity;
import ata.squid.common.chat.PublicChatCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.social.PrivateChatCommonActivity;
import ata.squid.common.social.SocialCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;
import ata.squid.kaw.chat.PublicChatActivity;
import ata.squid.kaw.profile.ViewProfileActivity;
import ata.squid.kaw.social.fragments.FriendsFragment;
import ata.squid.core.managers.SubscriptionManager;
import ata.squid.kaw.social.fragments.GiftsFragment;
import server.GameServer;
import server.PushSocket;

/**
 * The club announcement preview, the moderator's reason dialog, the chat by channels, the other player's
 * status in a private chat, and the wall, friends and gifts tabs of the social screen, each opened the way the
 * program opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatAndModerationScreensTest {
    /**
     * Every test runs in the session this rule sets up; the preview and the private chat show that
     * the player logged in is Aldric.
     */
    @Rule
    public final TestRule session = StandInSession.loggedIn();

    @Test
    public void clubAnnouncementIsPreviewedThenPosted() {
        PublicChatActivity chat = open(PublicChatActivity.class, ActivityUtils.appIntent(PublicChatCommonActivity.class));
        waitFor(() -> chat.findViewById(R.id.view_pager) != null && shown(chat).contains("Welcome to the realm!"));
        // After this long click, the next plain click brings up a preview dialog instead of
        // posting straight away.
        chat.findViewById(R.id.chat_send_button).performLongClick();
        ((TextView) chat.findViewById(R.id.chat_text_entry_view)).setText("Join the Iron Wolves");
        chat.findViewById(R.id.chat_send_button).performClick();
        String preview = dialogTexts();
        // The preview text is also the assertion message, so a failure prints what the dialog
        // showed.
        assertTrue(preview, preview.contains("Join the Iron Wolves") && preview.contains("Aldric") && preview.contains("Iron Wolves"));
        clickDialogButton("Post");
        waitFor(() -> shown(chat.findViewById(R.id.view_pager)).contains("Join the Iron Wolves"));
    }

    @Test
    public void reportPicksAReasonAndIsSent() {
        reportBrienne();
        ListView reasons = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The index of Spam is looked up in the adapter rather than fixed, so the test does not
        // depend on the order of the reasons.
        int spam = 0;
        while (!"Spam".equals(reasons.getAdapter().getItem(spam))) spam++;
        // No item view is passed; position and id are both the index found.
        reasons.performItemClick(null, spam, spam);
        waitFor(() -> dialogTexts().contains("The player was reported."));
    }

    /** Opens Brienne's profile and reports her, up to the dialog that asks for a reason. */
    private static ViewProfileActivity reportBrienne() {
        // User id 2 is Brienne, whose name the profile must show before the report starts.
        ViewProfileActivity profile = open(ViewProfileActivity.class, ViewProfileCommonActivity.viewProfile(SquidApplication.sharedApplication, 2));
        waitFor(() -> shown(profile).contains("Brienne"));
        // The handler is called directly with a null view, as a click would call it, and a
        // confirmation comes before the reason list.
        profile.report(null);
        clickDialogButton("Report");
        waitFor(() -> dialogTexts().contains("Choose a reason"));
        return profile;
    }

    @Test
    public void theReasonDialogShowsAgainWhenTheProfileIsRecreated() {
        ViewProfileActivity profile = reportBrienne();
        Dialog reasons = ShadowDialog.getLatestDialog();
        // Recreating the activity drops the old dialog; the wait only passes for a different
        // dialog instance that still asks for a reason.
        profile.recreate();
        // the framework builds the dialog again for the new screen
        waitFor(() -> ShadowDialog.getLatestDialog() != reasons && dialogTexts().contains("Choose a reason"));
    }

    @Test
    public void aCallbackSentWhileTheWebsocketIsClosedIsToldOfTheFailure() {
        SubscriptionManager socket = SquidApplication.sharedApplication.subscriptionManager;
        // Cleanup leaves the subscription manager without a live socket, so the request below
        // cannot go out.
        socket.cleanup(); // the socket is down, as after a disconnect
        // A concurrent list is used so the callback can add from another thread while waitFor
        // reads it.
        List<RemoteClient.Failure> failures = new CopyOnWriteArrayList<>();
        // onSuccess is left empty because the wait ends only on a failure.
        socket.sendRequest("/game/poll/chat/", new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                failures.add(failure);
            }
        });
        waitFor(() -> !failures.isEmpty());
    }

    @Test
    public void channelChatSendsToTheChannelShown() {
        // The login packet's chat_channels_enabled turns channels on
        assertTrue(SquidApplication.sharedApplication.chatChannelsEnabled);
        PublicChatChannelCommonActivity chat = open(PublicChatChannelCommonActivity.class, ActivityUtils.appIntent(PublicChatChannelCommonActivity.class));
        waitFor(() -> chat.findViewById(R.id.view_pager) != null);
        // The pager holds three channel pages, and the title shows Global, the channel shown
        // first.
        assertEquals(3, ((ViewPager) chat.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals("Global", chat.getTitle().toString());
        chat.findViewById(R.id.chat_send_button).performClick();
        // An empty entry produces a dialog rather than a send.
        assertTrue(dialogTexts().contains("Type a message first."));
        TextView entry = chat.findViewById(R.id.chat_text_entry_view);
        entry.setText("Hail from the channel");
        chat.findViewById(R.id.chat_send_button).performClick();
        // The entry is cleared once the message goes out, and then the message appears on the page
        // shown.
        waitFor(() -> entry.getText().length() == 0);
        waitFor(() -> shown(chat.findViewById(R.id.view_pager)).contains("Hail from the channel"));
    }

    @Test
    public void privateChatShowsTheOtherPlayersStatusFromTheSocket() throws Exception {
        // Brienne logs in in place of Aldric, as the app does when another account logs in
        SquidApplication.sharedApplication.restart();
        StandInSession.logInTo("rt-2");
        // Brienne's first screen binds PollingService, which brings the websocket up; then she opens her chat with Aldric
        open(SocialActivity.class, ActivityUtils.appIntent(SocialCommonActivity.class));
        // The social screen is opened first because its binding brings the websocket up; user 2
        // then subscribes to notices.
        waitFor(() -> PushSocket.subscribed(2, "notices"));
        PrivateChatActivity chat = open(PrivateChatActivity.class, PrivateChatCommonActivity.chat(1, "Aldric", null, null));
        // The private chat with user 1 subscribes to that user's status channel, which the socket
        // push below targets.
        waitFor(() -> PushSocket.subscribed(2, "private_chat_status#1"));

        // Aldric's client, his chat with Brienne open, tells the socket that he is typing
        WebSocketClient aldric = new WebSocketClient(new URI("wss://127.0.0.1:" + (GameServer.PORT + 1)), Map.of("Authorization", "Bearer at-1")) {
            public void onOpen(ServerHandshake handshake) {
            }

            public void onMessage(String message) {
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception e) {
            }
        };
        assertTrue(aldric.connectBlocking(30, TimeUnit.SECONDS));
        // A status of 2 for other user 2 is what the wait below expects to show as Typing... in
        // Brienne's chat.
        aldric.send(SubscriptionManager.RequestMessage.postMessage("/game/notify/private_chat_status/",
                new JSONObject().put("other_user_id", 2).put("status", 2)).toString());
        waitFor(() -> shown(chat).contains("Typing..."));
        // Closing blocks until the client is shut, so no connection outlives the test.
        aldric.closeBlocking();
    }

    /** The list a tab of the social screen shows: the whole view of the tab's fragment. */
    private static ListView tab(SocialActivity social, Class<? extends Fragment> type) {
        // The fragment's root view is cast straight to ListView; a missing tab throws an
        // AssertionError naming the class, so the test fails with a clear message.
        for (Fragment f : social.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return (ListView) f.getView();
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    @Test
    public void wallTabPostsOnTheOwnWall() {
        SocialActivity social = open(SocialActivity.class, ActivityUtils.appIntent(SocialCommonActivity.class));
        waitFor(() -> social.findViewById(R.id.wall_list_view) != null && shown(social).contains("Good luck in the next war!"));
        ((TextView) social.findViewById(R.id.wall_text_entry_view)).setText("The walls are mended");
        social.findViewById(R.id.wall_send_button).performClick();
        waitFor(() -> shown(social).contains("The walls are mended"));
    }

    @Test
    public void friendsTabOpensAFriendsProfile() {
        // The sub_type extra makes the social screen open on the friends list.
        Intent intent = ActivityUtils.appIntent(SocialCommonActivity.class).putExtra("sub_type", "friend_list");
        SocialActivity social = open(SocialActivity.class, intent);
        waitFor(() -> social.findViewById(R.id.view_pager) != null && shown(social).contains("Brienne"));
        tab(social, FriendsFragment.class).performItemClick(null, 0, 0);
        // The first friend is Brienne, so the started profile intent carries user_id 2.
        assertEquals(2, shadowOf(social).getNextStartedActivity().getIntExtra("user_id", 0));
    }

    @Test
    public void giftsTabAcceptsAGift() {
        SocialActivity social = open(SocialActivity.class, ActivityUtils.appIntent(SocialCommonActivity.class));
        waitFor(() -> social.findViewById(R.id.view_pager) != null);
        ((ViewPager) social.findViewById(R.id.view_pager)).setCurrentItem(3, false);
        waitFor(() -> shown(social).contains("from Brienne"));
        tab(social, GiftsFragment.class).performItemClick(null, 0, 0);
        // the tab shows a plain toast, not the app's toast layout
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith("from Brienne accepted"));
        // Accepting removes the gift, and the list ends empty, so Brienne's gift was the only one
        // listed.
        assertEquals(0, tab(social, GiftsFragment.class).getAdapter().getCount());
    }
}
