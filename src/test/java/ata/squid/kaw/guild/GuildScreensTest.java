/*
 * Drives the guild screens through Robolectric with a logged-in session from a rule. Each screen
 * is opened with the action and guild_id extra its opener sends. Changes are checked by reopening
 * the screen that shows them, so each test confirms what the server stored and not just what the
 * editing screen displayed. Tests read the next started intent from a screen's shadow to follow
 * links between screens, and wait for server answers with waitFor. The invitation tests build a
 * notice from JSON and call its listeners directly. ownGuild turns the callback lookup of the
 * player's guild into a value the tests can compare.
 */
package ata.squid.kaw.guild;

import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.click;
import static ata.squid.kaw.StandInSession.clickDialogButton;
import static ata.squid.kaw.StandInSession.dialogTexts;
import static ata.squid.kaw.StandInSession.first;
import static ata.squid.kaw.StandInSession.row;
import static ata.squid.kaw.StandInSession.shown;
import static ata.squid.kaw.StandInSession.texts;
import static ata.squid.kaw.StandInSession.toast;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.SharedModel;
import ata.squid.common.guild.GuildApplicantsCommonActivity;
import ata.squid.common.guild.GuildCreateCommonActivity;
import ata.squid.common.guild.GuildEventsCommonActivity;
import ata.squid.common.guild.GuildHistoryCommonActivity;
import ata.squid.common.guild.GuildInfoCommonActivity;
import ata.squid.common.guild.GuildMemberTitleCommonActivity;
import ata.squid.common.guild.GuildMembersCommonActivity;
import ata.squid.common.guild.GuildNewestCommonActivity;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.guild.GuildWarDeclareCommonActivity;
import ata.squid.common.guild.GuildWarStateCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.notice.GuildInvitationNotice;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;

/**
 * The guild screens opened by their actions and extras against the stand-in, where Aldric leads Iron
 * Wolves, Dagny asks to join, and Red Hawks have challenged Iron Wolves to war and invited Aldric.
 */
@RunWith(RobolectricTestRunner.class)
public class GuildScreensTest {
    /**
     * Every test runs inside the session this rule provides; none of them logs in itself.
     */
    @Rule
    public final TestRule session = StandInSession.loggedIn();


    /**
     * Most screens here take only a guild_id; the helper adds it to the screen's action intent.
     */
    private static Intent guild(Class<? extends Activity> action, int guildId) {
        return ActivityUtils.appIntent(action).putExtra("guild_id", guildId);
    }

    @Test
    public void profileShowsTheOwnGuildAndItsChallenge() {
        // Opened without a guild_id, the profile shows the player's own guild.
        GuildProfileActivity profile = open(GuildProfileActivity.class, ActivityUtils.appIntent(GuildProfileCommonActivity.class));
        waitFor(() -> shown(profile).contains("Iron Wolves"));
        String text = shown(profile);
        assertTrue(text, text.contains("A guild of the north.") && text.contains("Leader of this guild.") && text.contains("War challenge pending"));
        // The members button opens the member list of this guild
        profile.findViewById(R.id.guild_profile_members).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(GuildMembersCommonActivity.class.getCanonicalName(), next.getAction());
        // The member list is told which guild to show; 1 is the own guild's id.
        assertEquals(1, next.getIntExtra("guild_id", 0));
    }

    @Test
    public void askingToJoinAnotherGuildWhileInOneShowsTheServersMessage() {
        // Guild 2 is the other guild, so the join button is offered even though the player already
        // belongs to a guild.
        GuildProfileActivity profile = open(GuildProfileActivity.class, guild(GuildProfileCommonActivity.class, 2));
        waitFor(() -> shown(profile).contains("Raiders of the south."));
        profile.findViewById(R.id.guild_profile_join).performClick();
        clickDialogButton("OK");
        // The refusal comes back from the server as a failure and is shown in a dialog, not a
        // toast.
        waitFor(() -> dialogTexts().contains("You are already in a guild."));
    }

    @Test
    public void membersListsTheGuild() {
        GuildMembersActivity members = open(GuildMembersActivity.class, guild(GuildMembersCommonActivity.class, 1));
        waitFor(() -> shown(members).contains("Brienne"));
        assertTrue(shown(members).contains("Aldric"));
    }

    @Test
    public void acceptedApplicantJoinsTheGuild() {
        GuildApplicantsActivity applicants = open(GuildApplicantsActivity.class, guild(GuildApplicantsCommonActivity.class, 1));
        waitFor(() -> shown(applicants).contains("Dagny"));
        // Only one applicant is listed, so the first accept button found belongs to that
        // applicant.
        applicants.findViewById(R.id.guild_applicant_accept).performClick();
        waitFor(() -> "Dagny joined the guild.".equals(toast()));

        // A fresh member list proves the join was stored on the server.
        GuildMembersActivity members = open(GuildMembersActivity.class, guild(GuildMembersCommonActivity.class, 1));
        waitFor(() -> shown(members).contains("Dagny"));
    }

    @Test
    public void newTitleShowsInTheMemberList() {
        // The title screen gets the member's id and name plus its text settings; the empty text
        // and allow_empty start it with a blank title that may be sent.
        Intent intent = guild(GuildMemberTitleCommonActivity.class, 1).putExtra("guild_member_id", 2)
                .putExtra("guild_member_name", "Brienne").putExtra("allow_empty", true).putExtra("text", "");
        GuildMemberTitleActivity title = open(GuildMemberTitleActivity.class, intent);
        // The send button finishes the screen only after the server accepted the title, so the
        // wait on isFinishing also waits for that answer.
        waitFor(() -> title.findViewById(R.id.post_message_text) != null);
        ((TextView) title.findViewById(R.id.post_message_text)).setText("Quartermaster");
        title.findViewById(R.id.post_message_send).performClick();
        waitFor(title::isFinishing);
        assertEquals("The title is now Quartermaster.", toast());

        GuildMembersActivity members = open(GuildMembersActivity.class, guild(GuildMembersCommonActivity.class, 1));
        waitFor(() -> shown(members).contains("Quartermaster"));
    }

    @Test
    public void memberMovesToAnOfficerRoleAndTheRoleGetsAPlace() {
        GuildMembersActivity members = open(GuildMembersActivity.class, guild(GuildMembersCommonActivity.class, 1));
        waitFor(() -> shown(members).contains("Brienne"));
        // The member list is the first AdapterView in the window, and the manage button sits in
        // the member's row.
        row(first(members.getWindow().getDecorView(), AdapterView.class), "Brienne").findViewById(R.id.guild_member_manage).performClick();
        GuildMemberManageActivity manage = open(GuildMemberManageActivity.class, shadowOf(members).getNextStartedActivity());
        waitFor(() -> shown(manage).contains("Brienne"));
        // Called directly, the role change starts the role list with this member's details.
        manage.onChangeMemberRole();

        GuildMemberManageRoleActivity roles = open(GuildMemberManageRoleActivity.class, shadowOf(manage).getNextStartedActivity());
        // A role's row shows its filled and total places; "0/1" means one place and nobody in it.
        waitFor(() -> roles.roleListView.getAdapter() != null && texts(row(roles.roleListView, "War chief")).contains("0/1"));
        row(roles.roleListView, "War chief").findViewById(R.id.guild_member_manage_role_select_button).performClick();
        clickDialogButton("OK");
        waitFor(() -> texts(row(roles.roleListView, "War chief")).contains("1/1"));

        // The one place is taken; buying a second costs all 50 of Aldric's points
        row(roles.roleListView, "War chief").findViewById(R.id.guild_member_manage_role_purchase_slot_button).performClick();
        // The purchase dialog is committed by idling the main looper before it is looked up by its
        // class name.
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.DialogFragment buy = (androidx.fragment.app.DialogFragment) roles.getSupportFragmentManager()
                .findFragmentByTag(GuildMemberManageRoleDialog.class.getName());
        buy.getView().findViewById(R.id.guild_member_manage_role_buy).performClick();
        waitFor(() -> texts(row(roles.roleListView, "War chief")).contains("1/2"));
        // The slot cost all 50 points, so the bank is left at zero.
        assertEquals(0, SquidApplication.sharedApplication.accountStore.getBankAccount().getPoints());
    }

    @Test
    public void renameRefusesATakenNameAndTakesANewOne() {
        // Unlike the other screens, the name screen's own class serves as its action.
        GuildNameActivity name = open(GuildNameActivity.class, guild(GuildNameActivity.class, 1));
        waitFor(() -> shown(name).contains("Iron Wolves"));
        TextView field = name.findViewById(R.id.guild_info_name);
        field.setText("Red Hawks");
        name.findViewById(R.id.guild_info_set).performClick();
        // The other guild already holds that name; the screen stays open, so the same field is
        // reused below.
        waitFor(() -> dialogTexts().contains("That guild name is already taken."));

        // A free name is accepted, and the screen closes once the server has stored it.
        field.setText("Grey Wolves");
        name.findViewById(R.id.guild_info_set).performClick();
        waitFor(name::isFinishing);
        GuildProfileActivity profile = open(GuildProfileActivity.class, guild(GuildProfileCommonActivity.class, 1));
        waitFor(() -> shown(profile).contains("Grey Wolves"));
    }

    @Test
    public void newDescriptionShowsOnTheProfile() {
        GuildInfoActivity info = open(GuildInfoActivity.class, guild(GuildInfoCommonActivity.class, 1));
        waitFor(() -> shown(info).contains("A guild of the north."));
        ((TextView) info.findViewById(R.id.guild_info_description)).setText("Hunters of the frozen pass.");
        // The save button is found by its localised label rather than by id.
        click(info.getWindow().getDecorView(), info.getString(R.string.lt_x_save));
        waitFor(info::isFinishing);
        GuildProfileActivity profile = open(GuildProfileActivity.class, guild(GuildProfileCommonActivity.class, 1));
        waitFor(() -> shown(profile).contains("Hunters of the frozen pass."));
    }

    @Test
    public void rejectedChallengeLeavesPeaceAndADeclaredWarChallengesTheOpponent() throws Exception {
        GuildWarStateActivity state = open(GuildWarStateActivity.class, guild(GuildWarStateCommonActivity.class, 1));
        waitFor(() -> shown(state).contains("Red Hawks challenged your guild to war."));
        // Rejecting asks for confirmation first; the OK below sends the rejection.
        state.findViewById(R.id.war_challenge_reject).performClick();
        clickDialogButton("OK");
        // Without the challenge Iron Wolves are back in their group mission, a state this screen does not show: it closes
        waitFor(state::isFinishing);

        // Red Hawks at peace: Aldric, not their member, may declare war on them
        // (their profile is shared across tests and may hold an earlier test's state: load it afresh)
        SharedModel.getPlaceholder(GuildProfile.class, 2).loadFromServer();
        GuildWarStateActivity hawks = open(GuildWarStateActivity.class, guild(GuildWarStateCommonActivity.class, 2));
        // The declare button exists before it is shown, so the wait checks that it is both present
        // and shown.
        waitFor(() -> hawks.findViewById(R.id.war_declare_button) != null && hawks.findViewById(R.id.war_declare_button).isShown());
        hawks.findViewById(R.id.war_declare_button).performClick();
        // The declare button starts the declaration screen with the target guild, here guild 2.
        Intent declareIntent = shadowOf(hawks).getNextStartedActivity();
        assertEquals(GuildWarDeclareCommonActivity.class.getCanonicalName(), declareIntent.getAction());

        GuildWarDeclareActivity declare = open(GuildWarDeclareActivity.class, declareIntent);
        waitFor(() -> shown(declare).contains("A battle lasts 24 hours."));
        // Declaring closes the screen; the own guild's war state then shows the outgoing
        // challenge.
        click(declare.getWindow().getDecorView(), declare.getString(R.string.lt_x_declare_war));
        waitFor(declare::isFinishing);
        GuildWarStateActivity own = open(GuildWarStateActivity.class, guild(GuildWarStateCommonActivity.class, 1));
        waitFor(() -> shown(own).contains("You challenged Red Hawks to war."));
    }

    @Test
    public void acceptedChallengeIsAnUpcomingWarOfTheEvents() {
        GuildWarStateActivity state = open(GuildWarStateActivity.class, guild(GuildWarStateCommonActivity.class, 1));
        waitFor(() -> shown(state).contains("Red Hawks challenged your guild to war."));
        // After accepting, the state screen offers joining the war, which the wait below checks.
        state.findViewById(R.id.war_challenge_accept).performClick();
        clickDialogButton("OK");
        waitFor(() -> state.findViewById(R.id.war_join_button) != null && state.findViewById(R.id.war_join_button).isShown());

        GuildEventsActivity events = open(GuildEventsActivity.class, guild(GuildEventsCommonActivity.class, 1));
        ((TabHost) events.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        waitFor(() -> shown(events).contains("Red Hawks"));
    }

    @Test
    public void eventsShowTheRunningGroupMission() {
        GuildEventsActivity events = open(GuildEventsActivity.class, guild(GuildEventsCommonActivity.class, 1));
        waitFor(() -> shown(events).contains("The Siege of Greyhold"));
        // A running mission shows its remaining time, which ends in " left".
        assertTrue(shown(events), shown(events).contains(" left"));
    }

    @Test
    public void historyOpensThePastGroupMissionAndWarAndTheirMemberStats() {
        GuildHistoryActivity history = open(GuildHistoryActivity.class, guild(GuildHistoryCommonActivity.class, 1));
        waitFor(() -> history.findViewById(android.R.id.tabhost) != null);
        // The first tab: the guild's last finished group mission and how each member fought in it
        AdapterView<?> missions = history.findViewById(R.id.guild_groupmission_list);
        waitFor(() -> shown(missions).contains("The Siege of Greyhold"));
        row(missions, "The Siege of Greyhold").findViewById(R.id.guild_groupmission_details).performClick();
        GuildHistoryGroupMissionDetailsActivity mission = open(GuildHistoryGroupMissionDetailsActivity.class, shadowOf(history).getNextStartedActivity());
        waitFor(() -> shown(mission).contains("2. Brienne"));
        // The plunder total is printed with a grouping separator.
        assertTrue(shown(mission).contains("Total plunder: 21,600"));
        ((TabHost) history.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        AdapterView<?> wars = history.findViewById(R.id.guild_war_list);
        // The list counts its loading row too: wait for the first war's row
        waitFor(() -> wars.getAdapter() != null && wars.getAdapter().getCount() > 0
                && wars.getAdapter().getView(0, null, wars).findViewById(R.id.guild_war_details) != null);
        // getView builds a fresh row outside the list; its details button still starts the war
        // details screen from the history activity.
        wars.getAdapter().getView(0, null, wars).findViewById(R.id.guild_war_details).performClick();
        Intent detailsIntent = shadowOf(history).getNextStartedActivity();

        GuildHistoryWarDetailsActivity details = open(GuildHistoryWarDetailsActivity.class, detailsIntent);
        waitFor(() -> shown(details).contains("Red Hawks"));
        assertTrue(shown(details), shown(details).contains("Updated 2 days")); // the war ended two days ago
        details.findViewById(R.id.view_accepting_guild_stats).performClick();
        GuildHistoryWarMemberStatsActivity stats = open(GuildHistoryWarMemberStatsActivity.class, shadowOf(details).getNextStartedActivity());
        waitFor(() -> shown(stats).contains("Brienne"));
        // Checks a member stat figure on the accepting guild's stats.
        assertTrue(shown(stats).contains("600"));
    }

    @Test
    public void roundFromTheProfileTakesTheGuildsSignup() {
        // The schedule screen serves as its own action and needs no guild_id.
        GuildWarScheduleActivity schedule = open(GuildWarScheduleActivity.class, ActivityUtils.appIntent(GuildWarScheduleActivity.class));
        waitFor(() -> shown(schedule).contains("Round 1"));
        AdapterView<?> active = schedule.findViewById(R.id.guild_war_schedule_active);
        // The first active round is built through the adapter and its round view is clicked to
        // open the round's details.
        active.getAdapter().getView(0, null, active).findViewById(R.id.round_view).performClick();
        GuildWarScheduleRoundDetailActivity scheduled = open(GuildWarScheduleRoundDetailActivity.class, shadowOf(schedule).getNextStartedActivity());
        waitFor(() -> shown(scheduled).contains("Type: Rated war"));

        GuildProfileActivity profile = open(GuildProfileActivity.class, ActivityUtils.appIntent(GuildProfileCommonActivity.class));
        waitFor(() -> shown(profile).contains("Round 1"));
        // The first child of the profile's events list is the round the own guild is in.
        View row = ((ViewGroup) profile.findViewById(R.id.guild_profile_guild_events_list)).getChildAt(0);
        row.performClick();
        AtomicReference<Intent> next = new AtomicReference<>();
        // updateAndGet keeps the first intent found, since getNextStartedActivity removes each
        // intent it returns and a later poll would see nothing.
        waitFor(() -> next.updateAndGet(i -> i != null ? i : shadowOf(profile).getNextStartedActivity()) != null);

        GuildWarRoundDetailActivity round = open(GuildWarRoundDetailActivity.class, next.get());
        // The sign-up button appears once the round has loaded for a guild that has not signed up;
        // after signing up, the leave button replaces it.
        waitFor(() -> round.signupButton.isShown());
        round.signupButton.performClick();
        waitFor(() -> round.leaveButton.isShown());
    }

    @Test
    public void newestGuildsListBothGuildsAndCreatingASecondIsRefused() {
        GuildNewestActivity newest = open(GuildNewestActivity.class, ActivityUtils.appIntent(GuildNewestCommonActivity.class));
        waitFor(() -> shown(newest).contains("Red Hawks"));
        assertTrue(shown(newest).contains("Iron Wolves"));

        // Creating is refused on the server side; the form is filled only as far as the request
        // needs.
        GuildCreateActivity create = open(GuildCreateActivity.class, ActivityUtils.appIntent(GuildCreateCommonActivity.class));
        waitFor(() -> create.findViewById(R.id.guild_create_cost_gold) != null);
        ((TextView) create.findViewById(R.id.guild_create_name)).setText("Silver Owls");
        // The create handler is called directly; the null stands for the clicked view.
        create.onGuildCreate(null);
        waitFor(() -> dialogTexts().contains("You are already in a guild."));
    }

    @Test
    public void searchingAnUnknownGuildNameShowsTheServersMessage() {
        GuildNewestActivity newest = open(GuildNewestActivity.class, ActivityUtils.appIntent(GuildNewestCommonActivity.class));
        waitFor(() -> shown(newest).contains("Red Hawks"));
        // The search field and handler are used directly, with a name no guild has.
        newest.searchText.setText("Golden Stags");
        newest.onSearch(null);
        waitFor(() -> dialogTexts().contains("There is no guild with that name."));
    }

    @Test
    public void acceptedInvitationMovesThePlayerToTheInvitingGuild() throws Exception {
        GuildInvitationNotice notice = invitation();
        // The listener is called with a null view, as the notice's accept button would call it.
        notice.getAcceptOnClickListener().onClick(null);
        // The notice is hidden once the server has answered the accept.
        waitFor(notice::hidden);
        assertEquals("Red Hawks", ownGuild().guild.name);
    }

    @Test
    public void ignoredInvitationIsHiddenAndCanNoLongerBeAccepted() throws Exception {
        GuildInvitationNotice notice = invitation();
        notice.getIgnoreOnClickListener().onClick(null);
        waitFor(notice::hidden);
        AtomicReference<RemoteClient.Failure> refused = new AtomicReference<>();
        // Accepting the ignored invitation again, with 2 and 1 (the notice's guild_id and
        // invite_id), must end in onFailure.
        SquidApplication.sharedApplication.guildManager.acceptInvite(2, 1, new RemoteClient.Callback<GuildProfile>() {
            public void onSuccess(GuildProfile result) { fail("accepted an ignored invitation"); }
            public void onFailure(RemoteClient.Failure failure) { refused.set(failure); }
        });
        waitFor(() -> refused.get() != null);
        // The server's refusal text reaches the caller as the failure's friendly message.
        assertEquals("This invitation is no longer valid.", refused.get().friendlyMessage.toString());
        assertEquals("Iron Wolves", ownGuild().guild.name);
    }

    /** Red Hawks' invitation of Aldric as the notices poll brings it. */
    private static GuildInvitationNotice invitation() throws Exception {
        // Each call builds a new notice object, so one test's accept or ignore leaves nothing
        // behind in the notice for another.
        return Model.create(GuildInvitationNotice.class, new JSONObject("{\"id\":1,\"timestamp\":0,\"type\":17,"
                + "\"data\":{\"message\":\"Cedric invites you to join Red Hawks.\",\"invite_id\":1,\"guild_name\":\"Red Hawks\","
                + "\"from_username\":\"Cedric\",\"from_user_id\":3,\"guild_id\":2,\"guild_avatar_id\":0,\"expire_date\":4000000000}}"));
    }

    private static GuildProfile ownGuild() {
        // The callback fills the reference, and waitFor polls until it is set; a failure ends the
        // test at once.
        AtomicReference<GuildProfile> own = new AtomicReference<>();
        GuildProfile.getGuildForUser(new RemoteClient.Callback<GuildProfile>() {
            public void onSuccess(GuildProfile result) { own.set(result); }
            public void onFailure(RemoteClient.Failure failure) { fail(String.valueOf(failure)); }
        });
        waitFor(() -> own.get() != null);
        return own.get();
    }
}
