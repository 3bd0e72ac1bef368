/*
 * Sends the receiver's broadcast through the application and checks what it changes. With the
 * expected secret, the server port moves to 8444, the home screen is started, and a login then
 * reaches the game server on that port. With any other secret, the port stays at 8443 and no
 * activity starts. Screens and the game server are shut down after each test, so the next test
 * starts from the default endpoint.
 */
package ata.squid.core.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ata.core.accounts.AccountAuthenticator;
import ata.squid.common.HomeCommonActivity;
import ata.squid.kaw.StandInSession;
import server.GameServer;

/** The endpoint switch: the next login goes to the server the broadcast names. */
@RunWith(RobolectricTestRunner.class)
public class SquidReceiverTest {
	private final SquidApplication app = SquidApplication.sharedApplication;

	@After
	public void stopServer() {
		StandInSession.closeScreens();
		GameServer.stop();
	}

	@Test
	public void switchedEndpointTakesTheNextLogin() throws Exception {
		GameServer.start(8444);
		app.sendBroadcast(switchTo("localhost:8444", "SECRET_PLACEHOLDER"));
		// The broadcast is only delivered when the main looper runs, so the looper is idled before
		// any effect is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(8444, app.serverPort);
		assertEquals(HomeCommonActivity.class.getCanonicalName(), shadowOf(app).getNextStartedActivity().getAction());
		StandInSession.logInTo("rt-1");
		assertEquals("Aldric", app.accountStore.getPlayer().username);
		assertEquals("rt-1", app.getRefreshToken());
		assertEquals(null, AccountAuthenticator.refreshToken(app, "127.0.0.1"));
	}

	@Test
	public void broadcastWithoutTheSecretChangesNothing() {
		app.sendBroadcast(switchTo("127.0.0.1:8444", "guess"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(8443, app.serverPort);
		// The next started activity must be null: a rejected broadcast starts no screen.
		assertFalse(shadowOf(app).getNextStartedActivity() != null);
	}

	/**
	 * The action is the receiver's class name and the package is set, so only this app's receiver
	 * gets it. The realm is always dev here.
	 */
	private Intent switchTo(String serverUrl, String secret) {
		return new Intent(SquidReceiver.class.getName()).setPackage(app.getPackageName())
				.putExtra("serverUrl", serverUrl).putExtra("realm", "dev").putExtra("secret", secret);
	}
}
