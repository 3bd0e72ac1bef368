/*
 * Opens the profile, status message, achievements and item detail screens with the intents their
 * callers build, against the test server. No rule is used here. Each test logs in itself, and
 * teardown closes the screens and stops the server, so no session carries over between tests.
 * Profiles are shared models that the tests fetch with SharedModel to watch loading, staleness and
 * failures directly, and main-looper time is advanced by hand to make a kept profile stale.
 */
package ata.squid.kaw.profile;

import static ata.squid.kaw.StandInSession.clickDialogButton;
import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.meta.SharedModel;
import ata.squid.common.profile.ItemDetailsCommonActivity;
import ata.squid.common.profile.SetStatusMessageCommonActivity;
import ata.squid.common.profile.ViewAchievementsCommonActivity;
import ata.squid.common.profile.ViewOwnProfileCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.social.PrivateChatCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.user.OwnProfile;
import ata.squid.core.models.user.Profile;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;
import server.GameServer;

/**
 * The profile screens, each opened by the action and extras its callers send, against the server
 * stand-in logged in as Aldric.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    @After
    public void stopServer() {
        // Screens are closed first, then the server is stopped, so the next test's login starts a
        // new server.
        StandInSession.closeScreens();
        GameServer.stop();
    }

    @Test
    public void ownProfileShowsThePlayer() throws Exception {
        StandInSession.logIn();
        // The intent targets the common class, while the screen is opened as the app's own
        // subclass.
        final ViewOwnProfileActivity screen = open(ViewOwnProfileActivity.class,
                ActivityUtils.appIntent(ViewOwnProfileCommonActivity.class));
        idleUntil(() -> texts(screen.findViewById(R.id.view_own_profile_username)).contains("Aldric"));
    }

    @Test
    public void otherProfileShowsThatPlayer() throws Exception {
        SquidApplication app = StandInSession.logIn();
        final ViewProfileActivity screen = open(ViewProfileActivity.class,
                ViewProfileCommonActivity.viewProfile(app, 2));
        idleUntil(() -> texts(screen.findViewById(R.id.view_profile_username)).contains("Brienne"));
        // Aldric and Brienne follow each other: the top button opens their chat
        screen.findViewById(R.id.view_profile_top_follow).performClick();
        assertEquals(PrivateChatCommonActivity.class.getCanonicalName(), shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void aProfileWhoseRefreshFailsKeepsItsDataAndStopsShowingAsLoading() throws Exception {
        SquidApplication app = StandInSession.logIn();
        final ViewProfileActivity screen = open(ViewProfileActivity.class, ViewProfileCommonActivity.viewProfile(app, 2));
        idleUntil(() -> texts(screen.findViewById(R.id.view_profile_username)).contains("Brienne"));
        // This is the same shared instance that the screen shows. The observer records every
        // argument it is notified with.
        Profile brienne = SharedModel.get(Profile.class, 2);
        List<Object> told = new ArrayList<>();
        brienne.addObserver((model, arg) -> told.add(arg));
        // Stopping the server before the reload makes the load fail. Once a Failure is reported,
        // the profile must still be presentable and no longer loading.
        GameServer.stop();
        brienne.loadFromServer();
        idleUntil(() -> told.stream().anyMatch(arg -> arg instanceof RemoteClient.Failure));
        assertTrue(brienne.isPresentable());
        assertFalse(brienne.isLoading());
    }

    @Test
    public void blockedPlayersReopenedProfileOffersUnblock() throws Exception {
        SquidApplication app = StandInSession.logIn();
        final ViewProfileActivity screen = open(ViewProfileActivity.class, ViewProfileCommonActivity.viewProfile(app, 2));
        idleUntil(() -> texts(screen.findViewById(R.id.view_profile_username)).contains("Brienne"));
        screen.findViewById(R.id.view_profile_social_block).performClick();
        // Blocking asks for confirmation in a dialog, whose Block button is clicked.
        clickDialogButton("Block");
        idleUntil(() -> texts(screen.findViewById(R.id.view_profile_social_block_text)).contains("Unblock"));
        StandInSession.closeScreens();

        // Later the profile kept in memory is stale: the reopened screen loads it again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        final ViewProfileActivity reopened = open(ViewProfileActivity.class, ViewProfileCommonActivity.viewProfile(app, 2));
        // The placeholder is the same shared profile. The test waits until its reload finishes and
        // it is fresh before reading the button.
        final Profile profile = SharedModel.getPlaceholder(Profile.class, 2);
        idleUntil(() -> !profile.isLoading() && !profile.isStale());
        assertTrue(texts(reopened.findViewById(R.id.view_profile_social_block_text)).contains("Unblock"));
        reopened.findViewById(R.id.view_profile_social_block).performClick();
        clickDialogButton("Unblock");
        // Exact equality requires the label to be just Block, not one that still reads Unblock.
        idleUntil(() -> texts(reopened.findViewById(R.id.view_profile_social_block_text)).equals("Block\n"));
    }

    @Test
    public void statusMessageIsSetAndAnEmptyOneCannotBeSent() throws Exception {
        SquidApplication app = StandInSession.logIn();
        final SetStatusMessageActivity screen = open(SetStatusMessageActivity.class,
                ActivityUtils.appIntent(SetStatusMessageCommonActivity.class));
        EditText text = (EditText) screen.findViewById(R.id.post_message_text);

        text.setText("");
        // With empty text, the send button is disabled.
        assertFalse(screen.findViewById(R.id.post_message_send).isEnabled());

        text.setText("Hunting wolves");
        screen.findViewById(R.id.post_message_send).performClick();
        // A successful send finishes the screen. The profile is then reloaded from the server to
        // check the stored status.
        idleUntil(screen::isFinishing);
        final OwnProfile profile = SharedModel.get(OwnProfile.class, app.accountStore.getPlayer().userId);
        profile.loadFromServer();
        idleUntil(() -> "Hunting wolves".equals(profile.statusMessage));
    }

    @Test
    public void achievementsListThePlayersAchievements() throws Exception {
        StandInSession.logIn();
        // The screen takes both the user id and the username as extras.
        Intent intent = ActivityUtils.appIntent(ViewAchievementsCommonActivity.class).putExtra("user_id", 1).putExtra("username", "Aldric");
        final ViewAchievementsActivity screen = open(ViewAchievementsActivity.class, intent);
        idleUntil(() -> {
            // The list is found by searching the window's view tree, and the wait lasts until its
            // adapter holds the single achievement.
            ListView list = StandInSession.first(screen.getWindow().getDecorView(), ListView.class);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });
        assertTrue(texts(screen.getWindow().getDecorView()).contains("level 1"));
    }

    @Test
    public void itemDetailsShowTheItem() throws Exception {
        SquidApplication app = StandInSession.logIn();
        Intent intent = ActivityUtils.appIntent(ItemDetailsCommonActivity.class).putExtra("item_id", 101).putExtra("owner_username", "Aldric");
        final ItemDetailsActivity screen = open(ItemDetailsActivity.class, intent);
        // The name shown must match the tech tree's name for item 101.
        idleUntil(() -> texts(screen.findViewById(R.id.marketplace_select_name)).contains(app.techTree.getItem(101).name));
    }
}
