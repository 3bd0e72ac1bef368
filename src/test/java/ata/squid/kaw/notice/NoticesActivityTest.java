/*
 * Tests the notices screen with PollingService running. Setup logs in, creates the service, and
 * waits until the news store counts two unread notices, so every test begins with the invitation
 * and the welcome notice already fetched. Each test opens NoticesActivity through its own
 * controller and finds the visible tab by which fragment is resumed. Other players' actions are
 * posted with postAs, and the test waits for them to reach a tab's adapter. Dialogs are answered
 * through the StandInSession helpers.
 */
package ata.squid.kaw.notice;

import static ata.squid.kaw.StandInSession.clickDialogButton;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.logIn;
import static ata.squid.kaw.StandInSession.postAs;
import static ata.squid.kaw.StandInSession.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.notice.NoticesCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.application.PollingService;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.kaw.R;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import ata.squid.kaw.StandInSession;
import server.GameServer;
import server.PushSocket;

/**
 * The notices screen opened as the notices button opens it, once the notices poll has brought Red
 * Hawks' invitation of Aldric and a welcome notice.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticesActivityTest {
    /**
     * Held so teardown can destroy the service it created.
     */
    private ServiceController<PollingService> polling;
    /**
     * Stays null until open() runs, which is why teardown checks it.
     */
    private ActivityController<NoticesActivity> controller;

    @Before
    public void startServer() throws Exception {
        logIn();
        // What the screens of a logged in player bind: it starts the polls
        polling = Robolectric.buildService(PollingService.class).create();
        // An unread count of 2 shows the first poll has finished; opening the screen earlier could
        // show an empty list.
        idleUntil(() -> SquidApplication.sharedApplication.newsStore.getUnreadCount() == 2);
    }

    @After
    public void stopServer() {
        // Order matters: the screen goes first, then the service, the remaining screens and
        // finally the server.
        if (controller != null) controller.pause().stop().destroy();
        polling.destroy();
        StandInSession.closeScreens();
        GameServer.stop();
    }

    private NoticesFragment open() {
        controller = Robolectric.buildActivity(NoticesActivity.class, ActivityUtils.appIntent(NoticesCommonActivity.class)).setup();
        // shownTab() is re-evaluated on each check, since which fragment is resumed changes as
        // tabs switch.
        idleUntil(() -> shownTab() != null && shownTab().adapter != null);
        return shownTab();
    }

    /** Only the tab shown is resumed. */
    private NoticesFragment shownTab() {
        // Returns the first resumed fragment and casts it to NoticesFragment; it returns null
        // while no tab is resumed yet.
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments())
            if (fragment.isResumed()) return (NoticesFragment) fragment;
        return null;
    }

    @Test
    public void openingShowsTheNoticesAsReadAndTheBattleTabFiltersThem() {
        NoticesFragment all = open();
        // The rows are looked up only for their presence. The unread count then falling from 2 to
        // 0 shows that opening the screen marked the notices read.
        row(all.noticesList, "Welcome back to the kingdom!");
        row(all.noticesList, "Cedric invites you to join Red Hawks.");
        assertEquals(0, SquidApplication.sharedApplication.newsStore.getUnreadCount());

        controller.get().findViewById(R.id.notices_tab_battle_button).performClick();
        // Requiring a fragment other than the all tab skips the moment before the battle tab has
        // replaced it.
        idleUntil(() -> shownTab() != null && shownTab() != all && shownTab().adapter != null);
        assertTrue(controller.get().findViewById(R.id.notices_tab_battle_button).isSelected());
        // Neither polled notice is a battle notice, so the battle tab's adapter holds 0.
        assertEquals(0, shownTab().adapter.getCount());
    }

    @Test
    public void invitationSentWhileTheScreenIsOpenComesThroughTheSocket() throws Exception {
        NoticesFragment all = open();
        // the screen's bind connected the websocket, which subscribes to the notices and pauses their poll
        idleUntil(() -> PushSocket.subscribed(1, "notices"));
        // Timed from just before the post: arrival within 20 seconds, well under the one-minute
        // poll, shows the socket delivered it rather than the poll.
        long sent = System.currentTimeMillis();
        postAs("at-2", "game/guild/send_invite", "to_user_id", "1");
        // 3 is the two polled notices plus the new invitation.
        idleUntil(() -> all.adapter.getCount() == 3);
        // the notices poll runs once a minute
        assertTrue(System.currentTimeMillis() - sent < 20000);
        row(all.noticesList, "Brienne invites you to join Iron Wolves.");
    }

    @Test
    public void attackAndTheftOfAldricReachTheBattleTabAndTheAttackOpensTheAttackersProfile() throws Exception {
        open();
        idleUntil(() -> PushSocket.subscribed(1, "notices"));
        // Two posts, an attack and a theft, which is why the battle tab is awaited at a count of
        // 2.
        postAs("at-3", "game/fight/attack", "defender_id", "1");
        postAs("at-3", "game/fight/espionage/steal", "defender_id", "1");
        controller.get().findViewById(R.id.notices_tab_battle_button).performClick();
        idleUntil(() -> shownTab() != null && shownTab().adapter != null && shownTab().adapter.getCount() == 2);
        NoticesFragment battle = shownTab();
        row(battle.noticesList, "Cedric tried to steal from you and failed.");
        // The attack row's button starts the attacker's profile: the action is
        // ViewProfileCommonActivity's canonical name and user_id is 3.
        row(battle.noticesList, "Cedric attacked you and lost.").findViewById(R.id.notices_item_button).performClick();
        Intent profile = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ViewProfileCommonActivity.class.getCanonicalName(), profile.getAction());
        assertEquals(3, profile.getIntExtra("user_id", 0));
    }

    @Test
    public void joinRequestToAldricsGuildReachesTheClanTab() throws Exception {
        open();
        idleUntil(() -> PushSocket.subscribed(1, "notices"));
        postAs("at-4", "game/guild/request_join", "guild_id", "1");
        controller.get().findViewById(R.id.notices_tab_guild_button).performClick();
        idleUntil(() -> shownTab() != null && shownTab().adapter != null && shownTab().adapter.getCount() == 1);
        row(shownTab().noticesList, "Dagny asks to join your guild.");
    }

    @Test
    public void acceptedInvitationJoinsTheGuild() {
        NoticesFragment all = open();
        row(all.noticesList, "Cedric invites you to join Red Hawks.").findViewById(R.id.notices_item_accept_button).performClick();
        assertTrue(dialogTexts().contains("Accept invite from Red Hawks? You will quit your current club Iron Wolves."));
        clickDialogButton("OK");
        idleUntil(() -> dialogTexts().contains("You've joined Red Hawks"));
        // Accepting removes the invitation, leaving only the welcome notice.
        idleUntil(() -> all.adapter.getCount() == 1);

        // The AtomicReference carries the callback's result out; a failure throws an
        // AssertionError instead of leaving it empty while the wait runs.
        AtomicReference<GuildProfile> own = new AtomicReference<>();
        GuildProfile.getGuildForUser(new RemoteClient.Callback<GuildProfile>() {
            public void onSuccess(GuildProfile result) { own.set(result); }
            public void onFailure(RemoteClient.Failure failure) { throw new AssertionError(failure.toString()); }
        });
        idleUntil(() -> own.get() != null);
        assertEquals("Red Hawks", own.get().guild.name);
    }

    @Test
    public void ignoredInvitationLeavesTheList() {
        NoticesFragment all = open();
        row(all.noticesList, "Cedric invites you to join Red Hawks.").findViewById(R.id.notices_item_ignore_button).performClick();
        assertTrue(dialogTexts().contains("Ignore invite from Red Hawks?"));
        clickDialogButton("OK");
        // Ignoring removes only the invitation, so the welcome notice is the one row left.
        idleUntil(() -> all.adapter.getCount() == 1);
        row(all.noticesList, "Welcome back to the kingdom!");
    }
}
