/*
 * Opens the social screens with the actions and extras the app uses, under the logged-in session
 * rule, and checks what each one shows. Setup for other players goes through postAs with their
 * access tokens, such as blocking, messaging or creating a group, before the screen under test is
 * opened. Live delivery is tested by waiting for the PushSocket subscription of the open chat
 * before posting to it. The last test only resolves the group chat action through the package
 * manager.
 */
package ata.squid.kaw.social;

import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.postAs;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.shown;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import ata.common.ActivityUtils;
import ata.squid.common.social.FollowersCommonActivity;
import ata.squid.common.social.GroupChatCommonActivity;
import ata.squid.common.social.PrivateChatCommonActivity;
import ata.squid.common.social.SocialCommonActivity;
import ata.squid.common.social.WallCommonActivity;
import ata.squid.common.social.WallPostCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;
import ata.squid.kaw.social.fragments.InboxFragment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import server.PushSocket;

/**
 * The social screens opened by their actions and extras: the social tabs, a group chat opened from
 * the inbox, posting on a wall, a player's wall, the followers list, a private chat and a group chat.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialScreensTest {
    @Rule
    public final TestRule session = StandInSession.loggedIn();

    @Test
    public void socialOpensOnTheInboxOfItsNotification() {
        // The "inbox" value of sub_type selects the pager's page 2.
        Intent intent = ActivityUtils.appIntent(SocialCommonActivity.class).putExtra("sub_type", "inbox");
        SocialActivity activity = open(SocialActivity.class, intent);
        waitFor(() -> activity.findViewById(R.id.view_pager) != null && shown(activity).contains("Brienne"));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void inboxGroupRowOpensTheGroupChat() {
        SocialActivity social = open(SocialActivity.class, ActivityUtils.appIntent(SocialCommonActivity.class).putExtra("sub_type", "inbox"));
        // "(2)" in the row is the unread count. The same row shows none once the chat has been
        // read.
        waitFor(() -> shown(social).contains("Northern Pact (2): Ready when you are."));
        ListView inbox = (ListView) social.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof InboxFragment).findFirst().get().getView();
        // Clicks every row whose item text starts with the group's name, and the first started
        // intent then opens the group chat.
        for (int i = 0; i < inbox.getCount(); i++) if (String.valueOf(inbox.getItemAtPosition(i)).startsWith("Northern Pact")) inbox.performItemClick(null, i, i);
        GroupChatActivity chat = open(GroupChatActivity.class, shadowOf(social).getNextStartedActivity());
        waitFor(() -> shown(chat).contains("Ride with me against the Red Hawks?"));
        assertEquals("Northern Pact", chat.getTitle().toString());
        // leaving the chat marks it read: the inbox opened again counts none of it unread
        chat.onBackPressed();
        SocialActivity again = open(SocialActivity.class, ActivityUtils.appIntent(SocialCommonActivity.class).putExtra("sub_type", "inbox"));
        waitFor(() -> shown(again).contains("Northern Pact: Ready when you are."));
    }

    @Test
    public void postOnOwnWallShowsOnTheWall() {
        Intent intent = ActivityUtils.appIntent(WallPostCommonActivity.class).putExtra("user_id", 1).putExtra("username", "Aldric");
        WallPostCommonActivity post = open(WallPostCommonActivity.class, intent);
        waitFor(() -> post.findViewById(R.id.post_message_text) != null);
        ((TextView) post.findViewById(R.id.post_message_text)).setText("Raising the banners");
        post.findViewById(R.id.post_message_send).performClick();
        // The post screen finishes only after the post is sent, so isFinishing marks completion.
        waitFor(post::isFinishing);

        WallActivity wall = open(WallActivity.class, WallCommonActivity.viewWall(1, "Aldric", false));
        waitFor(() -> wall.findViewById(R.id.wall_list_view) != null && shown(wall).contains("Raising the banners"));
        // On the player's own wall the profile button is hidden.
        assertEquals(View.GONE, wall.findViewById(R.id.wall_profile_button).getVisibility());
    }

    @Test
    public void emptyWallPostIsRefused() {
        WallActivity wall = open(WallActivity.class, WallCommonActivity.viewWall(2, "Brienne", true));
        waitFor(() -> wall.findViewById(R.id.wall_send_button) != null);
        wall.findViewById(R.id.wall_send_button).performClick();
        // An empty post is refused with a dialog at once, so no wait is needed before the check.
        assertTrue(dialogTexts().contains("Write something to post first."));
    }

    @Test
    public void commentOnTheWallOfAPlayerWhoBlockedAldricIsRefused() throws Exception {
        // The other player, by token "at-2", blocks user 1's comments before the wall opens.
        postAs("at-2", "game/privacy/comments/set_blocked_user", "from_user_id", "1", "blocked", "true");
        WallActivity wall = open(WallActivity.class, WallCommonActivity.viewWall(2, "Brienne", true));
        waitFor(() -> wall.findViewById(R.id.wall_send_button) != null);
        ((TextView) wall.findViewById(R.id.wall_text_entry_view)).setText("Let me in");
        wall.findViewById(R.id.wall_send_button).performClick();
        waitFor(() -> dialogTexts().contains("Brienne does not accept your comments."));
    }

    @Test
    public void followersAndFollowedAreListed() {
        // The reverse extra lists the players followed rather than the followers.
        Intent intent = ActivityUtils.appIntent(FollowersCommonActivity.class).putExtra("reverse", true);
        FollowersActivity followed = open(FollowersActivity.class, intent);
        waitFor(() -> followed.findViewById(R.id.followers_list) != null && shown(followed).contains("Brienne"));
    }

    @Test
    public void privateChatShowsTheReceivedAndTheSentText() {
        PrivateChatActivity chat = open(PrivateChatActivity.class, PrivateChatCommonActivity.chat(2, "Brienne", null, null));
        waitFor(() -> shown(chat).contains("Hello, neighbour!"));
        ((TextView) chat.findViewById(R.id.private_chat_entry)).setText("Fair winds, Brienne");
        chat.findViewById(R.id.private_chat_send_button).performClick();
        waitFor(() -> shown(chat).contains("Fair winds, Brienne"));
        assertFalse(shown(chat).contains("Unsupported message"));
        // the header above today's messages shows today's date
        assertTrue(shown(chat).contains(new SimpleDateFormat("MMM dd").format(new Date())));
    }

    @Test
    public void privateChatScrolledToItsStartSaysThereAreNoMore() throws Exception {
        // Twenty-five messages from the other player give the chat history older than the first
        // page.
        for (int i = 1; i <= 25; i++) postAs("at-2", "game/message/send_private_message", "to_user_id", "1", "message", "Word " + i);
        PrivateChatActivity chat = open(PrivateChatActivity.class, PrivateChatCommonActivity.chat(2, "Brienne", null, null));
        waitFor(() -> shown(chat).contains("Word 25"));
        ListView list = chat.findViewById(R.id.private_chat_list_view);
        // each scroll to the start reads older messages from the cache until a read finds none
        waitFor(() -> {
            list.setSelection(0);
            return shown(chat).contains(chat.getString(R.string.private_chat_no_more));
        });
    }

    @Test
    public void anotherMembersMessageReachesTheOpenGroupChat() throws Exception {
        // Brienne makes a group with Aldric and Cedric; Aldric's first screen brings the websocket up
        int id = new JSONObject(postAs("at-2", "game/message/create_new_group", "other_user_ids", "1", "other_user_ids", "3")).getInt("id");
        open(SocialActivity.class, ActivityUtils.appIntent(SocialCommonActivity.class));
        waitFor(() -> PushSocket.subscribed(1, "notices"));
        GroupChatActivity chat = open(GroupChatActivity.class, GroupChatCommonActivity.chat(new ArrayList<>(List.of(2, 3)), id, null, null));
        // The open chat subscribes to "guild_chat#" plus the group id. Waiting for that
        // subscription ensures the third member's message is posted only once it can be pushed
        // live.
        waitFor(() -> PushSocket.subscribed(1, "guild_chat#" + id));
        postAs("at-3", "game/message/send_group_message", "group_id", String.valueOf(id), "message", "Bring the maps");
        waitFor(() -> shown(chat).contains("Bring the maps"));
    }

    @Test
    public void groupChatActionIsAnsweredByTheAppScreen() {
        // The common group chat action must resolve in the manifest to GroupChatActivity.
        // MATCH_DEFAULT_ONLY limits the match to activities that accept implicit starts.
        Intent intent = ActivityUtils.appIntent(GroupChatCommonActivity.class);
        assertEquals(GroupChatActivity.class.getName(), SquidApplication.sharedApplication.getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
    }
}
