package ata.squid.kaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import ata.core.accounts.AccountAuthenticator;
import ata.squid.common.LoginCommonActivity;
import ata.squid.core.application.SquidApplication;
import server.GameServer;

/** The start: launcher, login against the server stand-in, home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void startServer() throws Exception {
		GameServer.start();
	}

	@After
	public void stopServer() {
		GameServer.stop();
	}

	@Test
	public void returningPlayerReachesHome() throws Exception {
		ActivityController<HomeActivity> home = logInToHome();
		assertTrue(texts(home.get().getWindow().getDecorView()).contains("Aldric"));
		assertTrue(SquidApplication.sharedApplication.isLoggedIn());
		home.pause().stop().destroy();
	}

	/** Each button of the home screen opens, through the intent it sends, a screen the manifest declares. */
	@Test
	public void everyHomeButtonOpensADeclaredScreen() throws Exception {
		ActivityController<HomeActivity> home = logInToHome();
		String[] handlers = {"showKingdom", "showBattleList", "showMissions", "onLegendsButtonClick", "showGuild", "showAllies",
				"showLeaders", "showMarketplace", "showForums", "showHelp", "showFeedback", "showProfile"};
		PackageManager packages = SquidApplication.sharedApplication.getPackageManager();
		View anyView = home.get().getWindow().getDecorView();
		for (String handler : handlers) {
			findHandler(home.get().getClass(), handler).invoke(home.get(), anyView);
			Intent sent = shadowOf(home.get()).getNextStartedActivity();
			assertNotNull(handler + " sends no intent", sent);
			assertNotNull(handler + ": no declared screen answers " + sent, packages.resolveActivity(sent, PackageManager.MATCH_DEFAULT_ONLY));
		}
		home.pause().stop().destroy();
	}

	private static Method findHandler(Class<?> type, String name) throws NoSuchMethodException {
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
		ShadowActivity.IntentForResult login = shadowOf(home.get()).getNextStartedActivityForResult();
		assertEquals(LoginCommonActivity.class.getCanonicalName(), login.intent.getAction());

		ActivityController<LoginCommonActivity> loginScreen = Robolectric.buildActivity(LoginCommonActivity.class, new Intent(login.intent)).setup();
		idleUntil(() -> loginScreen.get().isFinishing());
		ShadowActivity shadowLogin = shadowOf(loginScreen.get());
		shadowOf(home.get()).receiveResult(login.intent, shadowLogin.getResultCode(), shadowLogin.getResultIntent());
		home.resume();
		idleUntil(() -> texts(home.get().getWindow().getDecorView()).contains("5,000"));
		return home;
	}

	@Test
	public void unknownRefreshTokenShowsTheErrorAndStaysOnLogin() throws Exception {
		AccountAuthenticator.updateRefreshToken(SquidApplication.sharedApplication, "127.0.0.1", "rt-unknown");
		ActivityController<LoginCommonActivity> loginScreen = Robolectric.buildActivity(LoginCommonActivity.class,
				new Intent(LoginCommonActivity.class.getCanonicalName())).setup();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(texts(alert.getWindow().getDecorView()).contains("this account is not known"));
		assertFalse(loginScreen.get().isFinishing());
		assertFalse(SquidApplication.sharedApplication.isLoggedIn());
	}

	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
