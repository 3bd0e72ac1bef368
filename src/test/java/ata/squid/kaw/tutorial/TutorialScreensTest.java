/*
 * Drives a new player's path through the tutorial screens, and the login answers that lead into
 * it, under Robolectric with a StandInSession rule around every test. Each test takes one hop: it
 * opens a screen with a hand-built intent carrying what the previous hop produced (banner item 3,
 * buildings 3 and 5), acts on it, and checks the intent that screen starts or the state left in
 * SquidApplication.sharedApplication. Most tests first call guestLogin() or newcomer() so the
 * application holds a refresh token before a tutorial screen opens. login() builds a fresh
 * LoginCommonActivity and returns the first intent it starts.
 */
package ata.squid.kaw.tutorial;

import static ata.squid.kaw.StandInSession.open;
import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.texts;
import static ata.squid.kaw.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

import ata.core.accounts.AccountAuthenticator;
import ata.core.clients.RemoteClient;
import ata.core.dialogs.WebDialog;
import ata.core.meta.Model;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.LoginCommonActivity;
import ata.squid.common.StartupNoticeCommonActivity;
import ata.squid.common.link.verification.LoginVerificationCommonActivity;
import ata.squid.common.tutorial.BuildCommonActivity;
import ata.squid.common.tutorial.ChooseBannerCommonActivity;
import ata.squid.common.tutorial.ChooseUsernameCommonActivity;
import ata.squid.common.widget.SquidWebDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.StartupNotice;
import ata.squid.kaw.HomeActivity;
import ata.squid.kaw.R;
import ata.squid.kaw.StandInSession;
import ata.squid.kaw.link.verification.LoginVerificationActivity;
import server.GameServer;

/** A new player's first run against the server stand-in, screen by screen, and the login answers that lead into it. */
@RunWith(RobolectricTestRunner.class)
public class TutorialScreensTest {
	@Rule
	public final TestRule server = StandInSession.serverRunning();

	@Test
	public void newPlayerGetsAGuestGrantAndChoosesAName() throws Exception {
		// The first intent the login starts is the server's verdict on where a new player goes.
		Intent next = guestLogin();
		// Common screens are started by an action equal to their canonical class name, so actions
		// are compared here; the kaw subclasses further on are compared by component instead.
		assertEquals(ChooseUsernameCommonActivity.class.getCanonicalName(), next.getAction());
		// Only the rt- prefix of the stored refresh token is checked, so any token the server
		// issues in that form passes.
		assertTrue(SquidApplication.sharedApplication.getRefreshToken().startsWith("rt-"));
	}

	@Test
	public void takenNameShowsTheServersMessageThenAFreeNameOpensTheBanners() throws Exception {
		// Opened from the intent the guest login started, so the screen sees whatever extras the
		// login put on it.
		Activity screen = open(ChooseUsernameCommonActivity.class, guestLogin());
		TextView name = screen.findViewById(R.id.tutorial_choose_username_username);
		// Setting the text, with no click, must bring up the inline message; Aldric is a name the
		// server already holds, the same one the password test logs in with.
		name.setText("Aldric");
		idleUntil(() -> texts(screen.getWindow().getDecorView()).contains("This name is taken."));
		// The refusal after a click arrives as a dialog with its own wording, so it is checked
		// apart from the inline message.
		screen.findViewById(R.id.tutorial_choose_username_choose).performClick();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null
				&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("That name is already taken."));
		// A refused name must leave the screen open for another try.
		assertFalse(screen.isFinishing());

		// The same screen and field are reused; a free name makes the click finish the screen and
		// start the banner choice.
		name.setText("Newcomer");
		screen.findViewById(R.id.tutorial_choose_username_choose).performClick();
		idleUntil(screen::isFinishing);
		assertEquals(ChooseBannerCommonActivity.class.getCanonicalName(), shadowOf(screen).getNextStartedActivity().getAction());
	}

	@Test
	public void bannerOpensTheBuildScreenWithItsItem() throws Exception {
		// Only the session it leaves matters here; the intent it returns is dropped and the banner
		// screen is opened directly.
		guestLogin();
		Activity screen = open(ChooseBannerActivity.class, new Intent(ChooseBannerCommonActivity.class.getCanonicalName()));
		// The banner view's suffix is what the next hop receives: clicking
		// tutorial_choose_banner_3 must yield item_id 3.
		screen.findViewById(R.id.tutorial_choose_banner_3).performClick();
		Intent build = shadowOf(screen).getNextStartedActivity();
		assertEquals(BuildCommonActivity.class.getCanonicalName(), build.getAction());
		// 0 is the default, so a missing item_id fails the check instead of passing by chance.
		assertEquals(3, build.getIntExtra("item_id", 0));
	}

	@Test
	public void buildMilitaryThenSpyBuildingLeadsToTheAttack() throws Exception {
		guestLogin();
		// Starts from item_id 3, the value the banner test produced; a controller is kept rather
		// than using open() because pickBuilding pauses and resumes it around each result.
		ActivityController<BuildActivity> build = Robolectric.buildActivity(BuildActivity.class,
				new Intent(BuildCommonActivity.class.getCanonicalName()).putExtra("item_id", 3)).setup();
		// Request code 0 sends the pick to the military list, and the screen must then show Step 4
		// before the second pick.
		pickBuilding(build, "build_c_8192", 0, 0);
		assertTrue(texts(build.get().getWindow().getDecorView()).contains("Step 4"));
		// The second land cell asks with request code 1, which pickBuilding answers from the spy
		// list.
		pickBuilding(build, "build_c_2048", 1, 0);
		Intent attack = shadowOf(build.get()).getNextStartedActivity();
		// The attack screen is started by explicit component, not by action, so the class name is
		// compared.
		assertEquals(AttackActivity.class.getName(), attack.getComponent().getClassName());
		// The test expects 3 and 5 as the two picked buildings, and the banner's item 3 carried
		// from the build screen's intent into item_id1.
		assertEquals(3, attack.getIntExtra("building_id1", 0));
		assertEquals(5, attack.getIntExtra("building_id2", 0));
		assertEquals(3, attack.getIntExtra("item_id1", 0));
	}

	@Test
	public void attackOpensTheResultWithTheChoices() throws Exception {
		guestLogin();
		// The extras are the ones the build test asserted, so this test resumes where that one
		// ended without replaying it.
		Activity screen = open(AttackActivity.class, new Intent().putExtra("building_id1", 3)
				.putExtra("building_id2", 5).putExtra("item_id1", 3));
		ListView list = screen.findViewById(R.id.tutorial_attack_list);
		// The row is built straight from the adapter, not looked up among the list's children, so
		// it exists even if the list has not laid out; its click listener is whatever getView set.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Az'Ghul the Brute", ((TextView) row.findViewById(R.id.battle_list_item_username)).getText().toString());
		row.findViewById(R.id.battle_list_item_attack_button).performClick();
		Intent result = shadowOf(screen).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		// Only building_id2 is checked: the result screen must receive the second pick's 5.
		assertEquals(5, result.getIntExtra("building_id2", 0));
	}

	/** A guest who has chosen the name Newcomer and not finished the tutorial. */
	private SquidApplication newcomer() throws Exception {
		guestLogin();
		// AtomicBoolean gives the anonymous callback a flag it can set while the local stays
		// effectively final.
		AtomicBoolean named = new AtomicBoolean();
		SquidApplication core = SquidApplication.sharedApplication;
		// Creates the game user under the guest's refresh token with the name Newcomer; onFailure
		// ignores the failure, so only a success ends the wait below.
		core.registrationManager.createGameUser(core.getRefreshToken(), "Newcomer", new RemoteClient.Callback<JSONObject>() {
			@Override public void onSuccess(JSONObject result) { named.set(true); }
			@Override public void onFailure(RemoteClient.Failure failure) {}
		});
		idleUntil(named::get);
		return core;
	}

	@Test
	public void continueCompletesTheTutorialAndGoesHome() throws Exception {
		SquidApplication core = newcomer();
		// Same extras the attack hop passed on, so the result screen continues the chain.
		Activity screen = open(ResultActivity.class, new Intent().putExtra("building_id1", 3)
				.putExtra("building_id2", 5).putExtra("item_id1", 3));
		screen.findViewById(R.id.tutorial_result_continue).performClick();
		// peek leaves the intent queued, so the getNextStartedActivity call below still finds it.
		idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Finishing the tutorial must leave a logged-in session whose player carries the name
		// chosen in newcomer().
		assertTrue(core.isLoggedIn());
		assertEquals("Newcomer", core.accountStore.getPlayer().username);
	}

	/**
	 * With no density qualifier Robolectric uses mdpi, where one dp is one pixel, so the window is
	 * 800 pixels tall.
	 */
	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void resultShowsContinueInsideTheWindow() throws Exception {
		newcomer();
		// An empty intent is enough, since only where the button lands is measured.
		Activity screen = open(ResultActivity.class, new Intent());
		// Runs pending main-looper work so layout has happened before the button is measured.
		shadowOf(Looper.getMainLooper()).idle();
		View button = screen.findViewById(R.id.tutorial_result_continue);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		// at[1] is the button's top in window coordinates: a top of 700 with height 60 gives 760
		// and passes, a top of 760 gives 820 and fails, and a zero height fails whatever its top.
		assertTrue(button.getHeight() > 0 && at[1] + button.getHeight() <= 800);
	}

	@Test
	public void unfinishedTutorialResumesAtTheBanner() throws Exception {
		SquidApplication core = newcomer();
		// A second login after the name is set but before the result screen's continue must skip
		// the username screen and go to the banners.
		Intent next = login();
		assertEquals(ChooseBannerCommonActivity.class.getCanonicalName(), next.getAction());
		// false is the default, so the extra must be both present and set.
		assertTrue(next.getBooleanExtra(LoginCommonActivity.HAS_USERNAME, false));
	}

	@Test
	public void passwordFromANewDeviceAsksForTheCodeThenLogsIn() throws Exception {
		ActivityController<LoginCommonActivity> login = Robolectric.buildActivity(LoginCommonActivity.class,
				new Intent(LoginCommonActivity.class.getCanonicalName())).setup();
		// The first screen the login starts is consumed and dropped; the test gives the login its
		// answer itself below.
		waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
		shadowOf(login.get()).getNextStartedActivity();
		// onActivityResult is protected, so it is called by reflection to hand the login the
		// username and password the login screen would return.
		ReflectionHelpers.callInstanceMethod(login.get(), "onActivityResult",
				ReflectionHelpers.ClassParameter.from(int.class, LoginCommonActivity.ATA_LOGIN_REQUEST),
				ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
				ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().putExtra("username", "Aldric").putExtra("password", "secret")));
		// a login's answer that comes before the tech tree is loaded waits for it on a delayed post: the clock must move on
		waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
		// Asserting the dialog's text against null means an unexpected error dialog fails with its
		// own message shown in the report.
		assertEquals(null, ShadowDialog.getLatestDialog() == null ? null : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		Intent code = shadowOf(login.get()).getNextStartedActivity();
		assertEquals(LoginVerificationCommonActivity.class.getCanonicalName(), code.getAction());
		// The token keys the code the server recorded; finding it in GameServer.state.codes proves
		// a code was issued for this very request.
		String token = code.getStringExtra("ATA_VERIFICATION_REQUEST_AUTH_TOKEN");
		assertNotNull(GameServer.state.codes.get(token));
		// The verification screen must stay open on this intent, waiting for the code.
		assertFalse(open(LoginVerificationActivity.class, code).isFinishing());

		// Answers the ATA_ID_VERIFICATION request with the code read from the server's map and its
		// token, as the verification screen would.
		ReflectionHelpers.callInstanceMethod(login.get(), "onActivityResult",
				ReflectionHelpers.ClassParameter.from(int.class, LoginCommonActivity.ATA_ID_VERIFICATION),
				ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
				ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().putExtra("verification_code", GameServer.state.codes.get(token)).putExtra("request_auth_token", token)));
		waitFor(() -> login.get().isFinishing());
		assertEquals(LoginCommonActivity.LOGGED_IN_SUCCESSFULLY, shadowOf(login.get()).getResultCode());
		assertEquals("Aldric", SquidApplication.sharedApplication.accountStore.getPlayer().username);
	}

	@Test
	public void startupNoticeShowsItsTextAndContinuesHome() throws Exception {
		// Type 0 with next_activity set to HomeCommonActivity; the continue button must lead
		// there.
		ActivityController<StartupNoticeCommonActivity> notice = openNotice(0);
		assertTrue(texts(notice.get().getWindow().getDecorView()).contains("Servers restart at noon."));
		notice.get().findViewById(R.id.startup_notice_continue).performClick();
		assertEquals(HomeCommonActivity.class.getCanonicalName(), shadowOf(notice.get()).getNextStartedActivity().getAction());
	}

	@Test
	public void forcedLogoutAndBanNoticesBlockThePlayer() throws Exception {
		ActivityController<StartupNoticeCommonActivity> logout = openNotice(1);
		// For type 1 the continue button is gone and back starts nothing, so the player has no way
		// onward from this screen.
		assertEquals(View.GONE, logout.get().findViewById(R.id.startup_notice_continue).getVisibility());
		logout.get().onBackPressed();
		assertEquals(null, shadowOf(logout.get()).getNextStartedActivity());
		// The screen also flags that the next resume needs a full login.
		assertTrue(SquidApplication.sharedApplication.isForceFullLoginOnNextResumeConnection());

		// openNotice skips its login here when the first notice left the application logged in.
		ActivityController<StartupNoticeCommonActivity> banned = openNotice(3);
		// Type 3 shows a layout with startup_notice_banned_text, and the notice's text still
		// appears in it.
		assertNotNull(banned.get().findViewById(R.id.startup_notice_banned_text));
		assertTrue(texts(banned.get().getWindow().getDecorView()).contains("Servers restart at noon."));
	}

	@Test
	public void startupNoticeAsWebDialogShowsItsTextAndCloses() throws Exception {
		AtomicBoolean closed = new AtomicBoolean();
		WebDialog.WebDialogListener listener = new WebDialog.WebDialogListener() {
			@Override public void onCancel(boolean dismissed) {}
			@Override public void onLeftButton(boolean dismissed) { closed.set(true); }
			@Override public void onRightButton(boolean dismissed) {}
			@Override public void onBottomButton(boolean dismissed) {}
		};
		// A plain Activity is enough as the dialog's host, so the dialog is tested apart from any
		// game screen.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		SquidWebDialog dialog = new SquidWebDialog(host, listener, "Servers restart at noon.", true, true, "Close", null, null);
		dialog.show();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("Servers restart at noon."));
		// btn_one is wired to the listener's left-button callback, and clicking it also dismisses
		// the dialog.
		dialog.findViewById(R.id.btn_one).performClick();
		assertTrue(closed.get());
		assertFalse(dialog.isShowing());
	}

	/** A returning player logs in, then the notice opens the way ResultActivity opens it. */
	private ActivityController<StartupNoticeCommonActivity> openNotice(int type) throws Exception {
		// Logs in only when no session exists, so the second call in the ban test reuses the first
		// one's session.
		if (!SquidApplication.sharedApplication.isLoggedIn()) {
			AccountAuthenticator.updateRefreshToken(SquidApplication.sharedApplication, "127.0.0.1", "rt-1");
			ActivityController<LoginCommonActivity> login = Robolectric.buildActivity(LoginCommonActivity.class,
					new Intent(LoginCommonActivity.class.getCanonicalName())).setup();
			// This login ends by finishing the screen; the guest helpers instead read the first
			// intent it starts.
			waitFor(() -> login.get().isFinishing());
		}
		// Model.create builds the notice from JSON with the given type, text and action text; the
		// same text is what the tests look for on screen.
		StartupNotice notice = Model.create(StartupNotice.class, new JSONObject().put("type", type).put("text", "Servers restart at noon.")
				.put("action_text", "Help"));
		// next_activity carries a Class, which is Serializable, and names where the continue
		// button leads.
		Intent intent = new Intent(StartupNoticeCommonActivity.class.getCanonicalName()).putExtra("startup_notice", notice)
				.putExtra("next_activity", HomeCommonActivity.class);
		// setup() runs the activity through create, start and resume, so the returned controller's
		// screen is visible and clickable.
		return Robolectric.buildActivity(StartupNoticeCommonActivity.class, intent).setup();
	}

	/** Taps the land twice, picks the building at the given row of BuildMilitaryActivity and hands the result back. */
	private void pickBuilding(ActivityController<BuildActivity> build, String land, int requestCode, int row) throws Exception {
		// Land cells are found by their tag string rather than by an id.
		View cell = build.get().getWindow().getDecorView().findViewWithTag(land);
		cell.performClick();
		cell.performClick();
		// The pick is started for a result, so its intent comes from the for-result queue.
		ShadowActivity.IntentForResult pick = shadowOf(build.get()).getNextStartedActivityForResult();
		// -1 as the default means a missing request_code fails for both 0 and 1.
		assertEquals(requestCode, pick.intent.getIntExtra("request_code", -1));
		Activity military = open(BuildMilitaryActivity.class, pick.intent);
		// Request code 0 picks from the military list, any other code from the spy list.
		ListView list = military.findViewById(requestCode == 0 ? R.id.tutorial_build_military_list : R.id.tutorial_build_spy_list);
		list.getAdapter().getView(row, null, list).findViewById(R.id.kingdom_buy_building_item_build).performClick();
		// Tapping build must finish the pick screen, which sets its result code and intent.
		assertTrue(military.isFinishing());
		// Pausing before the result and resuming after follows the order an activity goes through
		// when a result comes back to it.
		build.pause();
		// receiveResult delivers the pick screen's own result code and intent to BuildActivity's
		// onActivityResult.
		shadowOf(build.get()).receiveResult(pick.intent, shadowOf(military).getResultCode(), shadowOf(military).getResultIntent());
		build.resume();
		// Runs work the result posted, so the build screen shows its next step before the caller
		// checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The launcher's first login with no stored account: the temporary grant; returns the screen it opens. */
	private static Intent guestLogin() throws Exception {
		// Same call as login(): whether the server answers with a guest grant depends only on what
		// the application has stored when it runs.
		return login();
	}

	private static Intent login() throws Exception {
		// A fresh LoginCommonActivity on each call; its first started activity is taken as the
		// login's answer and consumed.
		ActivityController<LoginCommonActivity> login = Robolectric.buildActivity(LoginCommonActivity.class,
				new Intent(LoginCommonActivity.class.getCanonicalName())).setup();
		waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
		return shadowOf(login.get()).getNextStartedActivity();
	}
}
