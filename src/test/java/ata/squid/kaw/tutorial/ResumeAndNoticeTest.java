/*
 * Covers two paths of the login flow against GameServer. After logIn, destroying a PollingService
 * logs the session out while the app stays set up. Building the home screen then resumes the
 * session behind ResumeConnectionDialog, or opens the login screen for a result when the server is
 * gone. The third test queues a startup notice in GameServer.state and stores a refresh token, and
 * then expects the login screen to finish and start the notice screen. The screen field holds the
 * one controller the teardown ends.
 */
package ata.squid.kaw.tutorial;

import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.logIn;
import static ata.squid.kaw.StandInSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ata.core.accounts.AccountAuthenticator;
import ata.squid.common.LoginCommonActivity;
import ata.squid.common.ResumeConnectionDialog;
import ata.squid.common.StartupNoticeCommonActivity;
import ata.squid.core.application.PollingService;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.HomeActivity;
import ata.squid.kaw.StandInSession;
import server.GameServer;

/** A session dropped in the background resumes behind the reconnect dialog; a notice the server queues shows at login. */
@RunWith(RobolectricTestRunner.class)
public class ResumeAndNoticeTest {
	/**
	 * Set only after setup has succeeded, so the teardown skips it when a test failed earlier.
	 */
	private ActivityController<?> screen;

	@After
	public void stopServer() {
		// Ends the held screen in lifecycle order before the shared teardown closes the rest and
		// stops the server.
		if (screen != null) screen.pause().stop().destroy();
		StandInSession.closeScreens();
		GameServer.stop();
	}

	/** Logs in, then the last screen left unbinds the polling service, whose end logs out while the app stays set up. */
	private static void dropSession() throws Exception {
		logIn();
		// Creating and destroying the service is what logs the session out.
		Robolectric.buildService(PollingService.class).create().destroy();
		// The drop must have logged out, or the tests below would not exercise a resume.
		assertFalse(SquidApplication.sharedApplication.isLoggedIn());
	}

	@Test
	public void droppedSessionResumesBehindTheReconnectDialog() throws Exception {
		dropSession();
		// The home screen is built directly, with no login screen before it.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		screen = home;
		// The balance of 5,000 shows only once the resumed session has loaded the account.
		idleUntil(() -> texts(home.get().getWindow().getDecorView()).contains("5,000"));
		Dialog dialog = ShadowDialog.getShownDialogs().get(0);
		assertTrue(dialog instanceof ResumeConnectionDialog);
		// The reconnect dialog was shown and is gone once the resume succeeded.
		assertFalse(dialog.isShowing());
		// A successful resume starts no other screen, in particular no login.
		assertNull(shadowOf(home.get()).getNextStartedActivity());
	}

	@Test
	public void resumeThatFailsOpensTheLoginScreen() throws Exception {
		dropSession();
		// With the server stopped after the drop, the resume cannot succeed.
		GameServer.stop();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		screen = home;
		// peek leaves the record in place, so the assertion below can still consume it.
		idleUntil(() -> shadowOf(home.get()).peekNextStartedActivityForResult() != null);
		assertEquals(LoginCommonActivity.class.getCanonicalName(), shadowOf(home.get()).getNextStartedActivityForResult().intent.getAction());
		// The reconnect dialog has closed before the login screen took over.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void queuedStartupNoticeShowsAfterTheLogin() throws Exception {
		// No logIn runs in this test, so it starts the server itself.
		GameServer.start();
		GameServer.state.startupNotice = JsonParser.parseString("{\"type\": 2, \"text\": \"Servers restart at noon.\"}").getAsJsonObject();
		// A stored refresh token lets the login screen log in without input, which the finishing
		// wait relies on.
		AccountAuthenticator.updateRefreshToken(SquidApplication.sharedApplication, "127.0.0.1", "rt-1");
		ActivityController<LoginCommonActivity> login = Robolectric.buildActivity(LoginCommonActivity.class,
				new Intent(LoginCommonActivity.class.getCanonicalName())).setup();
		idleUntil(() -> login.get().isFinishing());
		// The login screen reports LOGGED_IN_SUCCESSFULLY as its result.
		assertEquals(LoginCommonActivity.LOGGED_IN_SUCCESSFULLY, shadowOf(login.get()).getResultCode());
		Intent next = shadowOf(login.get()).getNextStartedActivity();
		assertEquals(StartupNoticeCommonActivity.class.getCanonicalName(), next.getAction());
		// The notice screen is built from the very intent the login screen started.
		screen = Robolectric.buildActivity(StartupNoticeCommonActivity.class, next).setup();
		assertTrue(texts(((StartupNoticeCommonActivity) screen.get()).getWindow().getDecorView()).contains("Servers restart at noon."));
		// The server has cleared the queued notice once it handed it over.
		assertNull(GameServer.state.startupNotice);
		// The login controller is not held in screen, so this test ends it itself.
		login.pause().stop().destroy();
	}
}
