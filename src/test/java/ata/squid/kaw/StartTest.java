package ata.squid.kaw;

import static ata.squid.kaw.StandInSession.idleUntil;
import static ata.squid.kaw.StandInSession.waitFor;
import static ata.squid.kaw.StandInSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import ata.core.accounts.AccountAuthenticator;
import ata.squid.common.LoginCommonActivity;
import ata.squid.core.application.SquidApplication;

/** The start: launcher, login against the server stand-in, home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * serverRunning, not loggedIn: these tests drive the login themselves.
	 */
	@Rule
	public final TestRule server = StandInSession.serverRunning();

	@Test
	public void returningPlayerReachesHome() throws Exception {
		ActivityController<HomeActivity> home = logInToHome();
		assertTrue(texts(home.get().getWindow().getDecorView()).contains("Aldric"));
		assertTrue(SquidApplication.sharedApplication.isLoggedIn());
		// Home was built by hand, so it is torn down here rather than by the rule.
		home.pause().stop().destroy();
	}

	/** Each button of the home screen opens, through the intent it sends, a screen the manifest declares. */
	@Test
	public void everyHomeButtonOpensADeclaredScreen() throws Exception {
		ActivityController<HomeActivity> home = logInToHome();
		// Handlers are found by name and called by reflection with the decor view as the clicked
		// View. getNextStartedActivity consumes one recorded intent per handler, so each handler's
		// intent is checked on its own.
		String[] handlers = {"showKingdom", "showBattleList", "showMissions", "onLegendsButtonClick", "showGuild", "showAllies",
				"showLeaders", "showMarketplace", "showForums", "showHelp", "showFeedback", "showProfile"};
		PackageManager packages = SquidApplication.sharedApplication.getPackageManager();
		View anyView = home.get().getWindow().getDecorView();
		for (String handler : handlers) {
			findHandler(home.get().getClass(), handler).invoke(home.get(), anyView);
			Intent sent = shadowOf(home.get()).getNextStartedActivity();
			assertNotNull(handler + " sends no intent", sent);
			// MATCH_DEFAULT_ONLY counts only activities that accept the DEFAULT category for
			// implicit intents.
			assertNotNull(handler + ": no declared screen answers " + sent, packages.resolveActivity(sent, PackageManager.MATCH_DEFAULT_ONLY));
		}
		home.pause().stop().destroy();
	}

	private static Method findHandler(Class<?> type, String name) throws NoSuchMethodException {
		// Walks up the superclasses, because getDeclaredMethod sees only a class's own methods.
		// Only a method taking one View matches.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name, View.class);
			} catch (NoSuchMethodException e) {
				// declared higher up
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Launcher, login with the stored refresh token against the stand-in, home screen showing the player's gold. */
	static ActivityController<HomeActivity> logInToHome() throws Exception {
		AccountAuthenticator.updateRefreshToken(SquidApplication.sharedApplication, "127.0.0.1", "rt-1");
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// On setup Home starts the login screen for a result; its action is the login class's
		// canonical name.
		ShadowActivity.IntentForResult login = shadowOf(home.get()).getNextStartedActivityForResult();
		assertEquals(LoginCommonActivity.class.getCanonicalName(), login.intent.getAction());

		// The login screen is built from a copy of the intent Home sent, so it runs as Home
		// started it.
		ActivityController<LoginCommonActivity> loginScreen = Robolectric.buildActivity(LoginCommonActivity.class, new Intent(login.intent)).setup();
		// waitFor moves the clock, because a login answer can wait on a delayed post.
		waitFor(() -> loginScreen.get().isFinishing());
		ShadowActivity shadowLogin = shadowOf(loginScreen.get());
		// The result goes back to Home under the intent it was requested with, and Home is resumed
		// as it would be when the login screen closes.
		shadowOf(home.get()).receiveResult(login.intent, shadowLogin.getResultCode(), shadowLogin.getResultIntent());
		home.resume();
		waitFor(() -> texts(home.get().getWindow().getDecorView()).contains("5,000"));
		return home;
	}

	@Test
	public void unknownRefreshTokenShowsTheErrorAndStaysOnLogin() throws Exception {
		AccountAuthenticator.updateRefreshToken(SquidApplication.sharedApplication, "127.0.0.1", "rt-unknown");
		ActivityController<LoginCommonActivity> loginScreen = Robolectric.buildActivity(LoginCommonActivity.class,
				new Intent(LoginCommonActivity.class.getCanonicalName())).setup();
		// idleUntil without moving the clock; the error dialog is the first one shown.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(texts(alert.getWindow().getDecorView()).contains("this account is not known"));
		// The login screen must not finish, and no login must be recorded.
		assertFalse(loginScreen.get().isFinishing());
		assertFalse(SquidApplication.sharedApplication.isLoggedIn());
	}
}
